// Stand-in for the analytics service: records each event in memory and logs it.
package com.appgeneration.ituner.analytics2

import java.util.Collections
import timber.log.Timber

class AnalyticsManager2 {

    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun log(event: String) {
        events.add(event)
        Timber.d("analytics: %s", event)
    }

    fun setCurrentListingType(isGrid: Boolean) = log("listing_type grid=$isGrid")
    fun permissionLocationGranted(location: String) = log("permission_location_granted $location")
    fun permissionLocationRejected(location: String) = log("permission_location_rejected $location")
    fun firstSessionFirstClickSearch() = log("first_session_first_click_search")
    fun firstSessionAnyClick(click: FirstSessionClicks) = log("first_session_click ${click.name}")
    fun clickedHome() = log("clicked_home")
    fun clickedNationals() = log("clicked_nationals")
    fun clickedFavorites() = log("clicked_favorites")
    fun clickedPodcasts() = log("clicked_podcasts")
    fun clickedSettings() = log("clicked_settings")
    fun clickedRegionals() = log("clicked_regionals")
    fun clickedStations() = log("clicked_stations")
    fun usedAlarm() = log("used_alarm")
    fun clickedBatteryPreference() = log("clicked_battery_preference")
    fun changedClockModeSetting(enabled: Boolean) = log("changed_clock_mode enabled=$enabled")
    fun surveyAnswered(guid: String, answer: String) = log("survey_answered $guid $answer")

    enum class FirstSessionClicks { Search, HomeOrNationals, Favorites, Podcasts, Preferences, RegionList, StationsList }
}

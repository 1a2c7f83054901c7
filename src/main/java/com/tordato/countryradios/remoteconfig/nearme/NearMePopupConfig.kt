/*
 * Decides whether the location permission prompt should appear at a given place in the app.
 */
package com.tordato.countryradios.remoteconfig.nearme

import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.location.MytunerLocationManager
import com.appgeneration.ituner.usage.AppUsageTrackerModule

data class NearMePopupConfig(val popupLocation: NearMePopupLocation, val minSessions: Int)

/**
 * True only when the configured place is not NEVER and equals location, the session count has
 * reached minSessions, and neither coarse nor fine location is granted.
 */
fun NearMePopupConfig.shouldRequestLocationPermission(
    location: NearMePopupLocation,
    appUsageTrackerModule: AppUsageTrackerModule
): Boolean = popupLocation != NearMePopupLocation.NEVER &&
    popupLocation == location &&
    appUsageTrackerModule.sessionsCount >= minSessions &&
    !MytunerLocationManager.hasCoarseOrFinePermission(MyApplication.instance)

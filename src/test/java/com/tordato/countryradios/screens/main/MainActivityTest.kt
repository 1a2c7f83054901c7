/*
 * Robolectric tests of the main activity: app startup, bottom-bar layout from remote config, tab
 * switching and back navigation, deep links and notification launches, search, tooltips, prompts
 * after playback, and the recent-content notification. The activity is launched when the test
 * class is built, and @Before runs the services it started, so every test begins with the sync
 * done. Helpers poll for asynchronous results through host.waitFor.
 */
package com.tordato.countryradios.screens.main

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.PopupWindow
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.navigation.findNavController
import com.appgeneration.gamesapi.model.GameBottomMenuType.PODCASTS
import com.appgeneration.ituner.usecases.playables.GetLastHeardStationUseCase
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.parsers.messaging.RemoteNotificationParser.parseLaunchActivity
import com.tordato.countryradios.parsers.model.AppProxyAction.OpenHomeTab
import com.tordato.countryradios.parsers.model.AppProxyAction.PlayRadio
import com.tordato.countryradios.parsers.model.AppProxyAction.PresentBuyPro
import com.tordato.countryradios.parsers.model.AppProxyAction.ShowPodcastEpisodes
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig.Companion.DEFAULTS
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData.HighlightHomeTab
import com.tordato.host.AppHost
import com.tordato.radios.pl.R.id.catalogue_list
import com.tordato.radios.pl.R.id.catalogue_search_bar
import com.tordato.radios.pl.R.id.catalogue_section_favorites
import com.tordato.radios.pl.R.id.catalogue_section_radios
import com.tordato.radios.pl.R.id.nav_host_fragment
import com.tordato.radios.pl.R.id.podcast_detail_fragment
import com.tordato.radios.pl.R.id.search_fragment
import com.tordato.radios.pl.R.id.tab_favorites
import com.tordato.radios.pl.R.id.tab_home
import com.tordato.radios.pl.R.id.tab_nationals
import com.tordato.radios.pl.R.id.tab_podcasts
import com.tordato.radios.pl.R.id.tab_preferences
import com.tordato.radios.pl.R.id.tab_regions
import com.tordato.radios.pl.R.id.tab_stations
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val host = AppHost()
    val app = CountryRadiosApplication.instance
    val events get() = app.analyticsManager.events
    val controller = host.launch()
    val activity: MainActivity = controller.get()
    val MainActivity.dest get() = findNavController(nav_host_fragment).currentDestination!!.id
    val last get() = GetLastHeardStationUseCase()?.name
    val popup get() = shadowOf(app).latestPopupWindow
    /**
     * Reads PopupWindow's private mAnchor field by reflection to get the view the latest popup is
     * anchored to.
     */
    val anchor get() = (PopupWindow::class.java.getDeclaredField("mAnchor").apply { isAccessible = true }.get(popup) as WeakReference<*>).get() as View
    val dialog get() = ShadowDialog.getLatestDialog()
    var selectedTab
        get() = activity.binding.crBottombar.selectedItemId
        set(value) { activity.binding.crBottombar.selectedItemId = value }

    @Before
    fun sync() = host.runStartedServices()
    @After
    fun stop() = host.stop()

    fun remote(vararg values: Pair<String, Any>) = FirebaseRemoteConfig.getInstance().run {
        setDefaultsAsync(DEFAULTS + values)
        // Waits until every key reads back as its value's string form, so booleans compare as
        // "true" or "false".
        until { values.all { (key, value) -> getString(key) == "$value" } }
    }
    fun until(condition: () -> Boolean) = assertTrue(host.waitFor(condition = condition))
    fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    fun ids(screen: MainActivity) = screen.binding.crBottombar.menu.children.map { it.itemId }.toList()
    fun play(title: String, screen: MainActivity = activity) {
        until { title in AppHost.rows(screen) }
        // Clicks the row at the title's index in the current rows, then runs the services the
        // click started.
        screen.findViewById<ListView>(catalogue_list)!!.performItemClick(null, AppHost.rows(screen).indexOf(title), 0)
        host.runStartedServices()
    }
    /**
     * Delivers the URI as a new intent to the running activity, then idles so the intent is
     * handled.
     */
    fun link(uri: String) = controller.newIntent(view(uri)).also { host.idle() }
    fun back() = activity.onBackPressedDispatcher.onBackPressed().also { host.idle() }

    @Test
    fun applicationStart() {
        // Six radios come from the sync run in @Before.
        assertEquals(6, app.daoSession.radioDao.count())
        listOf(app.adsConsent, app.billingModule, events).forEach(::assertNotNull)
        assertTrue(app.uiRemoteConfig.enableClockMode)
        remote("ENABLE_CLOCK_MODE" to false)
        assertFalse(app.uiRemoteConfig.enableClockMode)
        val sessions = app.appUsageTrackerModule.sessionsCount
        // Calling onCreate again must count exactly one more session.
        app.onCreate()
        assertEquals(sessions + 1, app.appUsageTrackerModule.sessionsCount)
    }

    @Test
    fun bottomBar() {
        // Without remote config, the bar has four tabs and opens on home.
        assertEquals(listOf(tab_home, tab_stations, tab_podcasts, tab_preferences), ids(activity))
        assertEquals(tab_home, activity.dest)
        val all = listOf(tab_nationals, tab_regions, tab_favorites, tab_podcasts, tab_preferences)
        // With regionals on, order "3,1,5" gives favorites, nationals and preferences. Both "9"
        // and "3,1,2" give the full five-tab list. Each relaunch must start on the first tab of
        // its menu.
        for ((order, menu) in listOf("3,1,5" to listOf(tab_favorites, tab_nationals, tab_preferences), "9" to all, "3,1,2" to all)) {
            remote("BETA_REGIONALS_ENABLED" to true, "BETA_REGIONALS_MENU_ORDER" to order)
            val relaunched = host.launch().get()
            assertEquals(menu, ids(relaunched))
            assertEquals(menu[0], relaunched.dest)
        }
    }

    @Test
    fun tabSwitch() {
        selectedTab = tab_podcasts
        // Selecting the same tab twice counts one click in gamesRepository and logs the two events
        // once.
        selectedTab = tab_podcasts
        assertEquals(tab_podcasts, activity.dest)
        assertEquals(1, app.gamesRepository.clicks(PODCASTS))
        assertEquals(listOf("clicked_podcasts", "first_session_click Podcasts"), events.takeLast(2))
        // After onAppStart, the settings click must leave clicked_settings as the last event.
        app.appUsageTrackerModule.onAppStart()
        selectedTab = tab_preferences
        assertEquals("clicked_settings", events.last())
        // Back from settings returns home; back on home, with no previous entry, finishes the
        // activity.
        back()
        assertEquals(tab_home, activity.dest)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun links() {
        link("countryradios://podcasts")
        assertEquals(tab_podcasts, selectedTab)
        // An intent with only an action extra and no data URI selects the stations tab.
        controller.newIntent(Intent().putExtra("action", "stations"))
        assertEquals(tab_stations, selectedTab)
        link("https://countryradios.app/home")
        assertEquals(tab_home, selectedTab)
        // Launching with a radio link plays radio 101 and shows a snackbar. Its action adds the
        // favorite in a background coroutine, hence the wait.
        val relaunched = host.launch(view("countryradios://radio?id=101&favorite=1")).get()
        host.runStartedServices()
        assertEquals("Radio Wisła", last)
        relaunched.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        until { UserSelectedEntityQueries.isFavorite(app.daoSession, UserSelectedEntity.MediaType.RADIO, 101) }
        remote("SURVEYS" to """{"g":{"question":"Q","answers":["A"]}}""")
        // Only works because the SURVEYS entry for g was set just before.
        link("survey://x/g")
        assertTrue(dialog.isShowing)
    }

    @Test
    fun homeSectionFromLink() {
        // Radio 202 is made a favorite before the loop.
        UserSelectedEntityQueries.addFavorite(app, app.daoSession, UserSelectedEntity.MediaType.RADIO, 202)
        for ((key, rows) in listOf("FAVORITES" to listOf("Rhein Radio"), "x" to listOf("Fala Bałtyku", "Radio Tatry", "Radio Wisła"))) {
            // Leaving home first makes the link switch tabs before the home list shows the
            // requested section.
            selectedTab = tab_podcasts
            host.idle()
            link("countryradios://home?tab=$key")
            // Tab FAVORITES shows only the favorite; an unknown key falls back to the full radio
            // list.
            until { AppHost.rows(activity) == rows }
        }
    }

    @Test
    fun linkGrammar() {
        fun parse(uri: String) = AppLinksParser.parse(Uri.parse(uri))
        // The https host form parses like the custom scheme.
        assertEquals(PlayRadio(7, false), parse("https://countryradios.app/radio?id=7"))
        // The host is matched regardless of case.
        assertEquals(OpenHomeTab("x"), parse("countryradios://Home?tab=x"))
        // A non-numeric podcast id still opens episodes, with a null id. A non-numeric radio id
        // gives no action.
        assertEquals(ShowPodcastEpisodes(null), parse("countryradios://podcast?id=z"))
        assertNull(parse("countryradios://radio?id=z"))
        // Notification bundles parse from their action extra; an empty bundle gives null.
        assertEquals(PresentBuyPro, parseLaunchActivity(bundleOf("action" to "buypro")))
        assertNull(parseLaunchActivity(Bundle()))
    }

    @Test
    fun searchAndRows() {
        activity.findViewById<View>(catalogue_search_bar).performClick()
        assertEquals(search_fragment, activity.dest)
        assertTrue(events.containsAll(listOf("first_session_first_click_search", "first_session_click Search")))
        // A podcast row opens its detail screen. After going back, a radio row plays and becomes
        // the last heard station.
        play("History Hour")
        assertEquals(podcast_detail_fragment, activity.dest)
        back()
        play("Elbe Welle")
        assertEquals("Elbe Welle", last)
    }

    @Test
    fun tooltips() {
        activity.showTooltipPodcasts("P", "p")
        host.idle()
        val window = popup
        // Tapping the popup's content switches to the podcasts tab.
        window.contentView.performClick()
        assertEquals(tab_podcasts, selectedTab)
        activity.showTooltipPodcasts("P", "p")
        // A home-tab tooltip right after a podcasts one selects home and shows a new popup,
        // anchored on the radios section.
        activity.showTooltipHomeTab("H", HighlightHomeTab.tabKey("X"), "h")
        host.idle()
        assertEquals(tab_home, selectedTab)
        assertNotSame(window, popup)
        assertEquals(catalogue_section_radios, anchor.id)
        selectedTab = tab_podcasts
        host.idle()
        // From the podcasts tab, the favorites tooltip anchors on the favorites section.
        activity.showTooltipFavorites("F", "f")
        host.idle()
        assertEquals(catalogue_section_favorites, anchor.id)
    }

    @Test
    fun afterPlay() {
        play("Radio Tatry")
        // The first play must trigger a permission request.
        assertNotNull(shadowOf(activity).lastRequestedPermission)
        remote("NEAR_ME_POPUP_LOCATION" to "SHOW_AT_MAIN_ACTIVITY")
        val relaunched = host.launch().get()
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Grant result 0 is PERMISSION_GRANTED; the logged event names the remote placement.
        relaunched.onRequestPermissionsResult(shadowOf(relaunched).lastRequestedPermission.requestCode, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(0))
        assertEquals("permission_location_granted show_at_main_activity", events.last())
        // After two more app starts, the first play keeps the same latest dialog and the second
        // play shows a new one.
        repeat(2) { app.appUsageTrackerModule.onAppStart() }
        val before = dialog
        play("Radio Tatry", relaunched)
        assertSame(before, dialog)
        play("Radio Tatry", relaunched)
        assertNotSame(before, dialog)
    }

    @Test
    fun recentContent() {
        // An alarm is already scheduled after startup. Firing it after playing radio 103 posts one
        // notification that reopens MainActivity with that radio's link.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        play("Radio Tatry")
        alarm.operation!!.send()
        host.idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("countryradios://radio?id=103", intent.dataString)
    }
}

package com.tordato.countryradios.screens.main

import android.Manifest.permission.ACCESS_COARSE_LOCATION as LOC
import android.app.*
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.navigation.findNavController
import com.appgeneration.gamesapi.model.GameBottomMenuType.PODCASTS
import com.appgeneration.ituner.usecases.playables.GetLastHeardStationUseCase
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.*
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.parsers.messaging.RemoteNotificationParser.parseLaunchActivity
import com.tordato.countryradios.parsers.model.AppProxyAction.*
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig.Companion.DEFAULTS
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData.HighlightHomeTab
import com.tordato.host.AppHost
import com.tordato.radios.pl.R.id.*
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val host = AppHost()
    val app = CountryRadiosApplication.instance
    val events get() = app.analyticsManager.events
    val c = host.launch()
    val a: MainActivity = c.get()
    val MainActivity.dest get() = findNavController(nav_host_fragment).currentDestination!!.id
    val last get() = GetLastHeardStationUseCase()?.name
    val popup get() = shadowOf(app).latestPopupWindow
    val dialog get() = ShadowDialog.getLatestDialog()
    var sel
        get() = a.binding.crBottombar.selectedItemId
        set(v) { a.binding.crBottombar.selectedItemId = v }

    @Before fun sync() = host.runStartedServices()
    @After fun stop() = host.stop()

    fun remote(vararg p: Pair<String, Any>) = FirebaseRemoteConfig.getInstance().run {
        setDefaultsAsync(DEFAULTS + p)
        until { p.all { (k, v) -> getString(k) == "$v" } }
    }
    fun until(c: () -> Boolean) = assertTrue(host.waitFor(condition = c))
    fun view(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u))
    fun ids(m: MainActivity) = m.binding.crBottombar.menu.children.map { it.itemId }.toList()
    fun play(t: String, m: MainActivity = a) {
        until { t in AppHost.rows(m) }
        m.findViewById<ListView>(catalogue_list)!!.performItemClick(null, AppHost.rows(m).indexOf(t), 0)
        host.runStartedServices()
    }
    fun link(u: String) = c.newIntent(view(u)).also { host.idle() }
    fun back() = a.onBackPressedDispatcher.onBackPressed().also { host.idle() }

    @Test fun applicationStart() {
        assertEquals(6, app.daoSession.radioDao.count())
        listOf(app.adsConsent, app.billingModule, events).forEach(::assertNotNull)
        assertTrue(app.uiRemoteConfig.enableClockMode)
        remote("ENABLE_CLOCK_MODE" to false)
        assertFalse(app.uiRemoteConfig.enableClockMode)
        val n = app.appUsageTrackerModule.sessionsCount
        app.onCreate()
        assertEquals(n + 1, app.appUsageTrackerModule.sessionsCount)
    }

    @Test fun bottomBar() {
        assertEquals(listOf(tab_home, tab_stations, tab_podcasts, tab_preferences), ids(a))
        assertEquals(tab_home, a.dest)
        val all = listOf(tab_nationals, tab_regions, tab_favorites, tab_podcasts, tab_preferences)
        for ((o, menu) in listOf("3,1,5" to listOf(tab_favorites, tab_nationals, tab_preferences), "9" to all, "3,1,2" to all)) {
            remote("BETA_REGIONALS_ENABLED" to true, "BETA_REGIONALS_MENU_ORDER" to o)
            val m = host.launch().get()
            assertEquals(menu, ids(m))
            assertEquals(menu[0], m.dest)
        }
    }

    @Test fun tabSwitch() {
        sel = tab_podcasts
        sel = tab_podcasts
        assertEquals(tab_podcasts, a.dest)
        assertEquals(1, app.gamesRepository.clicks(PODCASTS))
        assertEquals(listOf("clicked_podcasts", "first_session_click Podcasts"), events.takeLast(2))
        app.appUsageTrackerModule.onAppStart()
        sel = tab_preferences
        assertEquals("clicked_settings", events.last())
        back()
        assertEquals(tab_home, a.dest)
        back()
        assertTrue(a.isFinishing)
    }

    @Test fun links() {
        link("countryradios://podcasts")
        assertEquals(tab_podcasts, sel)
        c.newIntent(Intent().putExtra("action", "stations"))
        assertEquals(tab_stations, sel)
        link("https://countryradios.app/home")
        assertEquals(tab_home, sel)
        val m = host.launch(view("countryradios://radio?id=101&favorite=1")).get()
        host.runStartedServices()
        assertEquals("Radio Wisła", last)
        m.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        until { UserSelectedEntityQueries.isFavorite(app.daoSession, UserSelectedEntity.MediaType.RADIO, 101) }
        remote("SURVEYS" to """{"g":{"question":"Q","answers":["A"]}}""")
        link("survey://x/g")
        assertTrue(dialog.isShowing)
    }

    @Test fun linkGrammar() {
        fun p(u: String) = AppLinksParser.parse(Uri.parse(u))
        assertEquals(PlayRadio(7, false), p("https://countryradios.app/radio?id=7"))
        assertEquals(OpenHomeTab("x"), p("countryradios://Home?tab=x"))
        assertEquals(ShowPodcastEpisodes(null), p("countryradios://podcast?id=z"))
        assertNull(p("countryradios://radio?id=z"))
        assertEquals(PresentBuyPro, parseLaunchActivity(bundleOf("action" to "buypro")))
        assertNull(parseLaunchActivity(Bundle()))
    }

    @Test fun searchAndRows() {
        a.findViewById<View>(catalogue_search_bar).performClick()
        assertEquals(search_fragment, a.dest)
        assertTrue(events.containsAll(listOf("first_session_first_click_search", "first_session_click Search")))
        play("History Hour")
        assertEquals(podcast_detail_fragment, a.dest)
        back()
        play("Elbe Welle")
        assertEquals("Elbe Welle", last)
    }

    @Test fun tooltips() {
        a.showTooltipPodcasts("P", "p")
        host.idle()
        val w = popup
        w.contentView.performClick()
        assertEquals(tab_podcasts, sel)
        a.showTooltipPodcasts("P", "p")
        a.showTooltipHomeTab("H", HighlightHomeTab.tabKey("X"), "h")
        host.idle()
        assertEquals(tab_home, sel)
        assertNotSame(w, popup)
    }

    @Test fun afterPlay() {
        play("Radio Tatry")
        assertNotNull(shadowOf(a).lastRequestedPermission)
        remote("NEAR_ME_POPUP_LOCATION" to "SHOW_AT_MAIN_ACTIVITY")
        val m = host.launch().get()
        shadowOf(app).grantPermissions(LOC)
        m.onRequestPermissionsResult(shadowOf(m).lastRequestedPermission.requestCode, arrayOf(LOC), intArrayOf(0))
        assertEquals("permission_location_granted show_at_main_activity", events.last())
        repeat(2) { app.appUsageTrackerModule.onAppStart() }
        val d = dialog
        play("Radio Tatry", m)
        assertSame(d, dialog)
        play("Radio Tatry", m)
        assertNotSame(d, dialog)
    }

    @Test fun recentContent() {
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        play("Radio Tatry")
        alarm.operation!!.send()
        host.idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val i = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals("countryradios://radio?id=103", i.dataString)
    }
}

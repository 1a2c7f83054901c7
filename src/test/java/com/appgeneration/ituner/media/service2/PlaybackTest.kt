/*
 * Robolectric tests that launch the app through AppHost. They check what the startup sync stores,
 * what the station list shows, that MediaService2 playback reaches a connected media controller,
 * and the result of the top-stations use case. Each test begins with start(), which launches the
 * activity and then runs the services it started, so the sync has finished before any assertion.
 */
package com.appgeneration.ituner.media.service2

import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import com.appgeneration.ituner.MyApplication.Companion.instance
import com.appgeneration.ituner.media.service2.connection.MyMediaBrowserConnection
import com.appgeneration.ituner.repositories.CountryContentRepository
import com.appgeneration.ituner.usecases.location.GetLastLocationAny
import com.appgeneration.ituner.usecases.playables.GetLastHeardStationUseCase
import com.appgeneration.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.appgeneration.mytuner.dataprovider.db.objects.Country
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.tordato.host.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    val host = AppHost()
    /**
     * A getter, so each access reads the current application's session.
     */
    val db get() = instance.daoSession
    fun start() = host.launch().get().also { host.runStartedServices() }
    @After
    fun stop() = host.stop()

    @Test
    fun syncFillsDatabaseAndList() {
        val activity = start()
        // The expected counts are countries, radios and podcasts, in that order.
        assertEquals(listOf(3, 6, 3), listOf(Country.getAll(db)!!.size, Radio.getAll(db).size, Podcast.getAll(db).size))
        assertEquals(listOf("Fala Bałtyku", "Radio Tatry", "Radio Wisła"), AppHost.rows(activity))
    }

    @Test
    fun serverDownLeavesDatabaseEmpty() {
        // The host is stopped before launch, and the test expects the sync to store and list
        // nothing.
        host.stop()
        val activity = start()
        assertTrue(Radio.getAll(db).isEmpty() && AppHost.rows(activity).isEmpty())
    }

    @Test
    fun playReachesConnectedController() {
        val activity = start()
        val conn = MyMediaBrowserConnection(activity, MediaService2::class.java)
        conn.connect()
        // Idling lets the browser connection complete, so mediaController is set.
        host.idle()
        val controller = conn.mediaController!!
        MediaService2.play(activity, Radio.get(db, 102)!!.mediaID)
        // Runs the service that play started, so the state change has happened before it is read.
        host.runStartedServices()
        assertEquals(STATE_PLAYING, controller.playbackState.state)
        assertEquals("Fala Bałtyku", GetLastHeardStationUseCase()!!.name)
        assertTrue(shadowOf(activity).broadcastIntents.any { it.action == "com.appgeneration.mytuner.events.PLAYABLE_START_SUCCESS" })
        // A media id with no matching radio in the fixture must move the same controller to the
        // error state.
        MediaService2.play(activity, "radio:999")
        host.runStartedServices()
        assertEquals(STATE_ERROR, controller.playbackState.state)
    }

    @Test
    fun topStationsOfDefaultCountry() {
        start()
        // Asks for two stations; the default country comes from CountryContentRepository with
        // GetLastLocationAny.
        val top = runBlocking { GetRemoteTopStationsUseCase(instance.homeTabsRepository, CountryContentRepository(GetLastLocationAny))(2) }
        assertEquals(listOf("Fala Bałtyku", "Radio Wisła"), top.map { it.title })
    }
}

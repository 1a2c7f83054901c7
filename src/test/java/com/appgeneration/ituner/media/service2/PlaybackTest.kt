package com.appgeneration.ituner.media.service2

import android.support.v4.media.session.PlaybackStateCompat.*
import com.appgeneration.ituner.MyApplication.Companion.instance
import com.appgeneration.ituner.media.service2.connection.MyMediaBrowserConnection
import com.appgeneration.ituner.repositories.CountryContentRepository
import com.appgeneration.ituner.usecases.location.GetLastLocationAny
import com.appgeneration.ituner.usecases.playables.*
import com.appgeneration.mytuner.dataprovider.db.objects.*
import com.tordato.host.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    val host = AppHost()
    val db get() = instance.daoSession
    fun start() = host.launch().get().also { host.runStartedServices() }
    @After fun stop() = host.stop()

    @Test fun syncFillsDatabaseAndList() {
        val a = start()
        assertEquals(listOf(3, 6, 3), listOf(Country.getAll(db)!!.size, Radio.getAll(db).size, Podcast.getAll(db).size))
        assertEquals(listOf("Fala Bałtyku", "Radio Tatry", "Radio Wisła"), AppHost.rows(a))
    }

    @Test fun serverDownLeavesDatabaseEmpty() {
        host.stop()
        val a = start()
        assertTrue(Radio.getAll(db).isEmpty() && AppHost.rows(a).isEmpty())
    }

    @Test fun playReachesConnectedController() {
        val a = start()
        val conn = MyMediaBrowserConnection(a, MediaService2::class.java)
        conn.connect()
        host.idle()
        val c = conn.mediaController!!
        MediaService2.play(a, Radio.get(db, 102)!!.mediaID)
        host.runStartedServices()
        assertEquals(STATE_PLAYING, c.playbackState.state)
        assertEquals("Fala Bałtyku", GetLastHeardStationUseCase()!!.name)
        assertTrue(shadowOf(a).broadcastIntents.any { it.action == "com.appgeneration.mytuner.events.PLAYABLE_START_SUCCESS" })
        MediaService2.play(a, "radio:999")
        host.runStartedServices()
        assertEquals(STATE_ERROR, c.playbackState.state)
    }

    @Test fun topStationsOfDefaultCountry() {
        start()
        val top = runBlocking { GetRemoteTopStationsUseCase(instance.homeTabsRepository, CountryContentRepository(GetLastLocationAny))(2) }
        assertEquals(listOf("Fala Bałtyku", "Radio Wisła"), top.map { it.title })
    }
}

// Stand-in for the Android host (a device): runs the app under Robolectric with the catalogue API stand-in,
// does the host's part (runs the services the app starts, binds the media browser) and shows the screen.
package com.tordato.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.media.session.MediaControllerCompat
import android.widget.ListView
import androidx.media.MediaBrowserServiceCompat
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.appgeneration.ituner.data.APISyncService
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.usecases.playables.GetLastHeardStationUseCase
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.radios.pl.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

class AppHost(val server: ApiStubServer = ApiStubServer()) {
    val app: Application = RuntimeEnvironment.getApplication()
    val services = mutableMapOf<Class<*>, Service>()
    val mediaService: MediaService2

    init {
        val port = server.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("pref_key_api_base_url", "http://localhost:$port/").commit()
        // The host's media stack: every stream opens and plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        mediaService = Robolectric.buildService(MediaService2::class.java).create().get()
        services[MediaService2::class.java] = mediaService
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaService2::class.java),
            mediaService.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle(Duration.ofSeconds(2))
        return controller
    }

    /** Runs each service start the app asked for, as the system would, and waits for catalogue syncs. */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className)
            val service = services.getOrPut(type) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(type as Class<Service>, intent).create().get()
            }
            // Every start is given flags 0 and startId 1, whereas Android gives each start request
            // its own new startId.
            service.onStartCommand(intent, 0, 1)
            if (service is APISyncService) {
                waitFor { shadowOf(service).isStoppedBySelf }
                services.remove(type)
            }
        }
        idle(Duration.ofMillis(500))
    }

    /** Idles the main looper until [condition] holds (true) or [timeout] passes (false). */
    fun waitFor(timeout: Duration = Duration.ofSeconds(10), condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeout.toMillis()
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            idle(Duration.ofMillis(50))
        }
        return true
    }

    fun idle(duration: Duration = Duration.ZERO) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }

    fun stop() = server.stop()

    companion object {
        fun rows(activity: MainActivity): List<String> {
            val list = activity.findViewById<ListView>(R.id.catalogue_list) ?: return emptyList()
            return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val host = AppHost()
        val activity = host.launch().get()
        host.runStartedServices()
        val menu = activity.binding.crBottombar.menu
        println("Tabs: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title.toString() })
        println("Selected tab: " + activity.binding.crBottombar.menu.findItem(activity.binding.crBottombar.selectedItemId).title)
        println("List rows:\n  " + AppHost.rows(activity).joinToString("\n  "))
        val list = activity.findViewById<ListView>(R.id.catalogue_list)
        list.performItemClick(list, 0, 0)
        host.idle(Duration.ofSeconds(1))
        val controller = MediaControllerCompat.getMediaController(activity) ?: MediaControllerCompat(activity, host.mediaService.sessionToken!!)
        println("Clicked: " + list.adapter.getItem(0) + " -> state " + controller.playbackState?.state +
            " (3 = playing), title " + controller.metadata?.description?.title +
            ", last heard " + GetLastHeardStationUseCase()?.name)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
        host.stop()
    }
}

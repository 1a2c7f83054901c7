/*
 * Downloads the catalogue JSON on a worker thread and maps it to Country, Radio and Podcast rows.
 * It swaps all three tables in one transaction, then broadcasts DATABASE_UPDATED. Every start
 * command promotes the service to the foreground, but a thread starts only when no sync is
 * running. The thread's finally block clears the flag, removes the notification and stops the
 * service, whether the sync succeeded or failed.
 */
package com.appgeneration.ituner.data

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.data.api.ApiClient
import com.appgeneration.mytuner.dataprovider.db.objects.Country
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.radios.pl.R
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

// Foreground service that replaces the catalogue (countries, radios, podcasts) with the API's.
class APISyncService : Service() {
    /**
     * Set on the main thread and cleared on the worker thread. Volatile makes the clear visible to
     * later onStartCommand calls.
     */
    @Volatile
    private var syncing = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = NotificationManagerCompat.from(this)
        // Creating a channel with an existing id is allowed, so this can run on every start
        // command.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.api_sync_channel_name)).build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.api_sync_notification_title))
            .build()
        // Runs on every start command, even when a sync is already in progress, so the service is
        // always foreground while it is started.
        startForeground(NOTIFICATION_ID, notification)
        if (!syncing) {
            syncing = true
            thread(name = "APISyncService") { sync() }
        }
        // The system will not restart the service if it is killed. An interrupted sync waits for
        // the next explicit start.
        return START_NOT_STICKY
    }

    private fun sync() {
        try {
            // Network, HTTP and JSON failures throw here or during the mapping below. That happens
            // before the database is touched, so the old catalogue stays intact.
            val catalogue = ApiClient(this).get("catalogue")
            // id and name are required, and a missing one throws. The other fields go through
            // text(), which gives null for an absent key or a JSON null.
            val countries = catalogue.getJSONArray("countries").objects().map {
                Country(it.getLong("id"), it.getString("name"), it.getString("code"), it.text("flag"))
            }
            val radios = catalogue.getJSONArray("radios").objects().map {
                Radio(it.getLong("id"), it.getString("name"), it.text("image"), it.text("stream"), it.text("country"))
            }
            val podcasts = catalogue.getJSONArray("podcasts").objects().map {
                Podcast(it.getLong("id"), it.getString("name"), it.text("image"), it.text("description"))
            }
            val session = MyApplication.instance.daoSession
            // Deletes and inserts all three tables in one transaction, so an exception in any step
            // rolls back every table together.
            session.runInTx {
                session.countryDao.deleteAll()
                session.countryDao.insertInTx(countries)
                session.radioDao.deleteAll()
                session.radioDao.insertInTx(radios)
                session.podcastDao.deleteAll()
                session.podcastDao.insertInTx(podcasts)
            }
            // Reached only after the transaction succeeded.
            EventsHelper.sendEvent(this, DATABASE_UPDATED)
        } catch (e: Exception) {
            Timber.e(e, "Catalogue sync failed")
        } finally {
            // Runs on both success and failure. Clearing the flag lets the next start command
            // begin a new sync.
            syncing = false
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * getString would throw for a missing key and return the text "null" for a JSON null. isNull
     * covers both cases, so both become Kotlin null.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

    companion object {
        const val DATABASE_UPDATED = "com.appgeneration.mytuner.events.DATABASE_UPDATED"
        private const val CHANNEL_ID = "api_sync"
        private const val NOTIFICATION_ID = 4101
    }
}

/*
 * Turns the alarm broadcast into a notification for the last heard station. It returns early when
 * notifications are off or no station is known, makes sure the channel exists, and posts a
 * notification whose tap opens MainActivity with a radio link.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.appgeneration.ituner.usecases.playables.GetLastHeardStationUseCase
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.radios.pl.R

// Posts "listen again" for the last heard station; a tap opens countryradios://radio?id=<id>.
class RecentContentReceiver : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent?) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // If no station has been heard yet, no notification is posted.
        val radio = GetLastHeardStationUseCase() ?: return
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // broadcast.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.main_recent_channel)).build()
        )
        // In AppProxyAction's grammar this link means PlayRadio with this id and no favourite;
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity on top instead of
        // starting another one.
        val open = Intent(context, MainActivity::class.java)
            .setData(Uri.parse("countryradios://radio?id=${radio.id}"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_stations_alternative_daynight)
            .setContentTitle(radio.name)
            .setContentText(context.getString(R.string.main_recent_text))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Because the id is fixed, a later suggestion replaces an earlier one that is still
        // showing.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "recent_content"
        private const val NOTIFICATION_ID = 4401
    }
}

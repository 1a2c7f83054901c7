/*
 * Schedules a single broadcast to RecentContentReceiver for one day after the call.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import androidx.core.content.getSystemService

object RecentContentAlarmScheduler {

    private const val DELAY_MS = 24 * 60 * 60 * 1000L

    // Each app start moves the suggestion a day later (inexact alarm, same PendingIntent).
    fun scheduleSuggestedNotification(application: Application) {
        // Request code 0 with the same explicit intent matches the PendingIntent of earlier calls,
        // so set replaces that alarm and does not add a second one.
        val intent = PendingIntent.getBroadcast(
            application, 0, Intent(application, RecentContentReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // RTC does not wake the device, so the broadcast can arrive later than a day; if there is
        // no AlarmManager, nothing is scheduled.
        application.getSystemService<AlarmManager>()
            ?.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MS, intent)
    }
}

/*
 * Starts and cancels the sleep timer. Starting stores the start time in preferences and sets an
 * alarm that broadcasts to SleepTimerReceiver. Cancelling removes that alarm and writes 0 as the
 * start time.
 */
package com.appgeneration.ituner.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.edit
import com.tordato.radios.pl.R

object UserSleepTimerUseCase {

    /** [duration] in minutes. */
    fun startSleepTimer(context: Context, prefs: SharedPreferences, duration: Long) {
        val now = System.currentTimeMillis()
        prefs.edit { putLong(context.getString(R.string.pref_key_sleep_timer_started_timestamp), now) }
        // Converts minutes to milliseconds: a duration of 30 sets the alarm 1,800,000 ms after
        // now.
        UserAlarmUseCase.setWakeUpAlarm(context, now + duration * 60_000L, stopIntent(context))
    }

    fun cancelSleepTimer(context: Context, prefs: SharedPreferences) {
        context.getSystemService(AlarmManager::class.java).cancel(stopIntent(context))
        prefs.edit { putLong(context.getString(R.string.pref_key_sleep_timer_started_timestamp), 0L) }
    }

    /**
     * Built the same way on start and cancel so AlarmManager sees a match. It shares request code
     * 0 with the wake-up alarm but targets a different receiver class, so the two do not replace
     * each other.
     */
    private fun stopIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, SleepTimerReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}

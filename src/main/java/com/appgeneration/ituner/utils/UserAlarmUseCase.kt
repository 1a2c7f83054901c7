/*
 * Turns the alarm settings (enabled flag, chosen weekdays, time of day) into one one-shot
 * AlarmManager alarm aimed at AlarmReceiver. AlarmReceiver calls scheduleAlarm again after firing,
 * so the weekly repeat is built from single alarms. The permission checks cover exact-alarm access
 * from Android 12 and notifications from Android 13.
 */
package com.appgeneration.ituner.utils

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.preference.TimePreference
import com.tordato.radios.pl.R
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object UserAlarmUseCase {

    fun hasAlarmAndNotificationPermissions(context: Context): Boolean =
        canScheduleExactAlarms(context) && hasNotificationPermission(context)

    /**
     * Before Android 12 (S), exact alarms need no special access, so this is true.
     */
    fun canScheduleExactAlarms(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun scheduleAlarm(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Request code 0 and the same target always give a matching PendingIntent, so a new alarm
        // replaces the previous one and cancel() reaches it.
        val operation = PendingIntent.getBroadcast(
            context, 0, Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val enabled = prefs.getBoolean(context.getString(R.string.pref_key_alarm), false)
        val days = prefs.getStringSet(context.getString(R.string.pref_key_alarm_days), null).orEmpty()
        // An unset time falls back to "00:00", which is midnight.
        val timeStr = prefs.getString(context.getString(R.string.pref_key_alarm_time), null) ?: "00:00"
        val time = LocalTime.of(TimePreference.getHour(timeStr), TimePreference.getMinute(timeStr))
        // A disabled alarm, or a day set that matches nothing, gives null, and any pending alarm
        // is cancelled.
        val next = if (enabled) nextAlarmTime(LocalDateTime.now(), time, days) else null
        if (next == null) {
            context.getSystemService(AlarmManager::class.java).cancel(operation)
        } else {
            setWakeUpAlarm(context, next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), operation)
        }
    }

    // First chosen day ("1" Sunday .. "7" Saturday) at [time] strictly after [now].
    fun nextAlarmTime(now: LocalDateTime, time: LocalTime, days: Set<String>): LocalDateTime? {
        for (i in 0L..7L) {
            // Offsets 0..7 run from today to the same weekday next week. For example, now Monday
            // 08:00 with time 07:00 and days {"2"}: offset 0 is Monday 07:00, which is not after
            // now, and offset 7 gives next Monday 07:00.
            val candidate = now.toLocalDate().plusDays(i).atTime(time)
            // java.time numbers Monday 1 to Sunday 7. value % 7 + 1 turns Sunday's 7 into 1 and
            // Monday's 1 into 2, which matches the stored "1" Sunday scheme.
            val day = candidate.dayOfWeek.value % 7 + 1
            // Because the test is strict, rescheduling at or just after today's alarm time moves
            // to the next chosen day instead of firing again today.
            if (candidate.isAfter(now) && day.toString() in days) return candidate
        }
        return null
    }

    // Without the permission an exact alarm would throw.
    fun setWakeUpAlarm(context: Context, triggerAtMillis: Long, operation: PendingIntent) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        if (canScheduleExactAlarms(context)) {
            // Both calls use wall-clock RTC_WAKEUP time and may fire during Doze. The inexact one
            // can be delivered later than triggerAtMillis.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
        }
    }
}

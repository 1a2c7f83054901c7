/*
 * Handles the wake-up alarm broadcast. It starts playback of the chosen alarm radio, then
 * schedules the next occurrence, because each alarm is set for a single time only.
 */
package com.appgeneration.ituner.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.usecases.playables.GetLastHeardStationUseCase
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.tordato.radios.pl.R

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing or non-numeric setting becomes 0, which then falls through to the last heard
        // station below.
        val radioId = prefs.getString(context.getString(R.string.pref_key_alarm_radio), "0")?.toLongOrNull() ?: 0L
        // "0" (or a radio gone from the catalogue) means the last heard station.
        val radio = Radio.get(MyApplication.instance.daoSession, radioId) ?: GetLastHeardStationUseCase()
        // If neither radio is found nothing plays, but the next alarm is still scheduled.
        if (radio != null) MediaService2.play(context, radio.mediaID)
        UserAlarmUseCase.scheduleAlarm(context)
    }
}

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

/** Plays the alarm radio when the alarm fires; after a reboot it only schedules the alarm again. */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val radioId = prefs.getString(context.getString(R.string.pref_key_alarm_radio), "0")?.toLongOrNull() ?: 0L
            val daoSession = MyApplication.instance.daoSession
            // "0" means the last heard station; a radio gone from the catalogue falls back to it too.
            val radio = (if (radioId != 0L) Radio.get(daoSession, radioId) else null)
                ?: GetLastHeardStationUseCase()
                ?: Radio.getAll(daoSession).firstOrNull()
            if (radio != null) {
                MediaService2.play(context, radio.mediaID)
            }
        }
        UserAlarmUseCase.scheduleAlarm(context)
    }
}

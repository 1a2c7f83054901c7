/*
 * Runs when the sleep timer fires. It stops playback and writes 0 as the stored start time, the
 * same value UserSleepTimerUseCase.cancelSleepTimer writes to mark that no timer is active.
 */
package com.appgeneration.ituner.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.media.service2.MediaService2
import com.tordato.radios.pl.R

class SleepTimerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MediaService2.stop(context)
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            putLong(context.getString(R.string.pref_key_sleep_timer_started_timestamp), 0L)
        }
    }
}

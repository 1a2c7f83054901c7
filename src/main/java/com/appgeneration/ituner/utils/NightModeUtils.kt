/*
 * Applies the app-wide day/night theme from the night-mode setting, with "system" used when the
 * setting is unset.
 */
package com.appgeneration.ituner.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.tordato.radios.pl.R

object NightModeUtils {

    fun applyNightMode(context: Context) {
        val value = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.pref_key_night_mode), "system")
        // Only "light" and "dark" force a mode. "system", null or any other string follows the
        // system setting.
        AppCompatDelegate.setDefaultNightMode(
            when (value) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}

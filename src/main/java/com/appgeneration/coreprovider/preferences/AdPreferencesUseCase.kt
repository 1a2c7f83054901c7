/*
 * Keeps the first-launch time in default shared preferences. Writes use apply(), so later reads
 * see the new value at once while the disk write happens in the background.
 */
package com.appgeneration.coreprovider.preferences

import android.content.Context
import androidx.preference.PreferenceManager

class AdPreferencesUseCase(context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    // -1 while unset
    var firstLaunchTimestamp: Long
        get() = prefs.getLong(KEY_FIRST_LAUNCH, -1L)
        set(value) = prefs.edit().putLong(KEY_FIRST_LAUNCH, value).apply()

    private companion object {
        const val KEY_FIRST_LAUNCH = "ad_prefs_first_launch_timestamp"
    }
}

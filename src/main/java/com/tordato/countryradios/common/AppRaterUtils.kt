/*
 * Asks once for a store rating, and only after the usage tracker has counted at least three
 * sessions and three plays; a boolean preference keeps the dialog from ever appearing again.
 */
package com.tordato.countryradios.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.MyApplication
import com.tordato.radios.pl.R

object AppRaterUtils {

    private const val PREF_SHOWN = "app_rater_shown"
    private const val MIN_SESSIONS = 3
    private const val MIN_PLAYS = 3

    /**
     * Returns true only when the dialog was shown, and false when it was shown before or either
     * count is below three.
     */
    fun showRater(activity: Activity): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val usage = MyApplication.instance.appUsageTrackerModule
        if (prefs.getBoolean(PREF_SHOWN, false) || usage.sessionsCount < MIN_SESSIONS || usage.playsCount < MIN_PLAYS) {
            return false
        }
        // The flag is set before the dialog appears, so dismissing the dialog or pressing no still
        // counts as shown.
        prefs.edit { putBoolean(PREF_SHOWN, true) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.main_rater_title)
            .setMessage(R.string.main_rater_message)
            .setPositiveButton(R.string.main_rater_rate) { _, _ ->
                try {
                    // Opens this package's store page through the market scheme; if no app handles
                    // that scheme, nothing happens.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
                } catch (e: ActivityNotFoundException) {
                    // No store app on this device.
                }
            }
            .setNegativeButton(R.string.main_rater_no, null)
            .show()
        return true
    }
}

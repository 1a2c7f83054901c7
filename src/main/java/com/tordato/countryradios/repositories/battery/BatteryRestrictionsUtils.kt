/*
 * Tells whether the system limits the app's background work, and opens the battery optimization
 * settings screen.
 */
package com.tordato.countryradios.repositories.battery

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import timber.log.Timber

object BatteryRestrictionsUtils {

    fun isBatteryRestricted(context: Context): Boolean {
        // Background restriction exists from Android 9 (API level P) on; when it is set, it
        // decides the answer by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (activityManager.isBackgroundRestricted) return true
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Otherwise the app counts as restricted unless it is exempt from battery optimizations.
        return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun showBatterySettings(context: Context) {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "No battery optimization settings screen")
        }
    }
}

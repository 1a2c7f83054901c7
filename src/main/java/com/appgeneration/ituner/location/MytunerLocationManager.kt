/*
 * Gets one fresh location fix, asking for location permission first when neither coarse nor fine
 * is granted. triggerLocationUpdate either refreshes at once or requests both permissions. The
 * activity must forward its permission result to onRequestPermissionsResult, which refreshes when
 * at least one was granted. The fix itself is discarded; only the system's stored location
 * benefits.
 */
package com.appgeneration.ituner.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.location.LocationManagerCompat

object MytunerLocationManager {

    private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    fun triggerLocationUpdate(activity: Activity, requestCode: Int) {
        if (hasCoarseOrFinePermission(activity)) refreshLocation(activity)
        else ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode)
    }

    fun onRequestPermissionsResult(activity: Activity, permissions: Array<out String>, grantResults: IntArray) {
        // One grant is enough: coarse granted with fine denied still refreshes. An empty result
        // from a cancelled request does nothing. The permissions array is not consulted.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) refreshLocation(activity)
    }

    fun hasCoarseOrFinePermission(context: Context): Boolean = PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when the system suggests explaining either permission before asking again.
     */
    fun needsAnyPermissionRationale(activity: Activity): Boolean =
        PERMISSIONS.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    // One fix from an enabled provider; the system keeps it as the last known location.
    @SuppressLint("MissingPermission")
    private fun refreshLocation(context: Context) {
        val manager = context.getSystemService<LocationManager>() ?: return
        // The passive provider only relays fixes made by other providers, so it is skipped. With
        // no other enabled provider, the method returns without doing anything.
        val provider = manager.getProviders(true).firstOrNull { it != LocationManager.PASSIVE_PROVIDER } ?: return
        // No cancellation signal is passed, and the consumer ignores the result.
        LocationManagerCompat.getCurrentLocation(manager, provider, null, ContextCompat.getMainExecutor(context)) { }
    }
}

/*
 * Returns the freshest last known location across all enabled providers. It returns null when
 * location permission is missing, the location service is unavailable, or no provider has a fix.
 */
package com.appgeneration.ituner.usecases.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.getSystemService
import com.appgeneration.ituner.location.MytunerLocationManager

object GetLastLocationAny {

    @SuppressLint("MissingPermission")
    operator fun invoke(context: Context): Location? {
        if (!MytunerLocationManager.hasCoarseOrFinePermission(context)) return null
        val manager = context.getSystemService<LocationManager>() ?: return null
        // Picks by fix time: a fix at 1000 ms and one at 5000 ms gives the one at 5000.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}

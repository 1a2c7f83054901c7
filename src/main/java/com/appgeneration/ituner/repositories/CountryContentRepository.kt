/*
 * Resolves the country code for country content by trying three sources in order: the country
 * geocoded from the last known location, the user's default-country setting, then a code from
 * resources. All of it runs on the IO dispatcher because the geocoder lookup can block.
 */
package com.appgeneration.ituner.repositories

import android.content.Context
import android.location.Geocoder
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.usecases.location.GetLastLocationAny
import com.tordato.radios.pl.R
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CountryContentRepository(private val getLastLocationUseCase: GetLastLocationAny) {
    suspend fun getCountryCode(context: Context): String = withContext(Dispatchers.IO) {
        // A null or blank result at each step falls through to the next, so the result is never
        // null; for example, no location permission and an empty setting give the resource
        // default.
        locationCountryCode(context)
            ?: PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_default_country), null)?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.default_country_code)
    }

    @Suppress("DEPRECATION")
    private fun locationCountryCode(context: Context): String? {
        val location = getLastLocationUseCase(context) ?: return null
        // With no geocoder backend, the location cannot be turned into a country.
        if (!Geocoder.isPresent()) return null
        return try {
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()?.countryCode?.takeIf { it.isNotBlank() }
        } catch (e: IOException) {
            null
        }
    }
}

/*
 * Reads the list or grid choice from the default shared preferences.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

import android.app.Application
import androidx.preference.PreferenceManager

object GetListingTypeUseCase {

    operator fun invoke(application: Application): ListingType {
        val stored = PreferenceManager.getDefaultSharedPreferences(application)
            .getString("pref_key_listing_type", null)
        // Matches in any letter case, so grid gives GRID; a missing or unknown value gives LIST.
        return ListingType.values().firstOrNull { it.name.equals(stored, ignoreCase = true) } ?: ListingType.LIST
    }
}

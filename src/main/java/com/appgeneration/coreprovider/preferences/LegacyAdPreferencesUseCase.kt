/*
 * Reads a single boolean from default shared preferences. It returns false when the key was never
 * written.
 */
package com.appgeneration.coreprovider.preferences

import android.app.Application
import androidx.preference.PreferenceManager

// The personalized-ads answer kept by the older consent popup, before the TCF form.
class LegacyAdPreferencesUseCase(private val application: Application) {

    fun legacyHasConsentedPersonalizedAds(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(application)
            .getBoolean("ad_prefs_consented_personalized_ads", false)
}

/*
 * Stores the tops menu consent as one boolean, read and written through the default shared
 * preferences each time.
 */
package com.tordato.countryradios.screens.datacollection

import android.app.Application
import androidx.preference.PreferenceManager

// The user's consent to the data collection behind the tops menu (read by the Weplan wrapper).
class TopsMenuDataSource(private val application: Application) {

    private val prefs
        get() = PreferenceManager.getDefaultSharedPreferences(application)

    @Suppress("UNUSED_PARAMETER")
    fun changeConsent(consented: Boolean, fromConsentForm: Boolean) {
        // Each call overwrites the stored choice.
        prefs.edit().putBoolean(KEY_CONSENT, consented).apply()
    }

    /**
     * Returns false until changeConsent has stored a choice.
     */
    fun hasConsent(): Boolean = prefs.getBoolean(KEY_CONSENT, false)

    private companion object {
        const val KEY_CONSENT = "tops_menu_consent"
    }
}

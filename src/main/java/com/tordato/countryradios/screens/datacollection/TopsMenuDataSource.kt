package com.tordato.countryradios.screens.datacollection

import android.app.Application
import androidx.preference.PreferenceManager

// The user's consent to the data collection behind the tops menu (read by the Weplan wrapper).
class TopsMenuDataSource(private val application: Application) {

    private val prefs
        get() = PreferenceManager.getDefaultSharedPreferences(application)

    // consented: collection allowed. fromConsentForm: given in the GDPR form, not implied by the
    // data-collection notice or a location grant; once recorded, it is kept.
    fun changeConsent(consented: Boolean, fromConsentForm: Boolean) {
        prefs.edit()
            .putBoolean(KEY_CONSENT, consented)
            .putBoolean(KEY_FROM_FORM, fromConsentForm || prefs.getBoolean(KEY_FROM_FORM, false))
            .apply()
    }

    fun hasConsent(): Boolean = prefs.getBoolean(KEY_CONSENT, false)

    private companion object {
        const val KEY_CONSENT = "tops_menu_consent"
        const val KEY_FROM_FORM = "tops_menu_consent_from_form"
    }
}

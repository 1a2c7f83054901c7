/*
 * Forwards user consent decisions to OpenSignalWrapper, deriving the consented flag differently
 * for each entry point. GDPR changes read stored TCF vendor and purpose consents through
 * checkGdprConsentAccepted. Non-GDPR changes pass the caller's flag straight through. Privacy
 * popup acceptance and the old-user path both read the legacy personalized-ads consent.
 */
package com.tordato.countryradios.usecases

import android.app.Application
import com.appgeneration.coreprovider.consent.AdsConsent
import com.appgeneration.coreprovider.consent.iab.IABTCFUtils
import com.appgeneration.coreprovider.preferences.LegacyAdPreferencesUseCase
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import com.tordato.opensignal.OpenSignalWrapper

object OpenSignalUseCases {

    fun onCreateApplication(application: Application) {
        OpenSignalWrapper.onCreateApplication(application)
    }

    /**
     * Each guard returns early. The user's location must be known and outside the consent region,
     * the data collection dialog must already have been shown, and the wrapper must report a
     * non-null collection state.
     */
    fun enableCollectionForOldUsers(application: Application, adsConsent: AdsConsent) {
        if (!adsConsent.isUserLocationKnown()) return

        if (adsConsent.isUserInsideConsentRegion()) return

        if (!DataCollectionWarningRemote.wasDialogDisplayed(application)) return

        if (OpenSignalWrapper.isCollectingData(application) == null) return

        // A false legacy consent sends nothing, so this path can only enable collection and never
        // disables it.
        if (LegacyAdPreferencesUseCase(application).legacyHasConsentedPersonalizedAds()) {
            OpenSignalWrapper.onUserConsentChanged(application, consented = true)
        }
    }

    fun onGdprConsentChanged(application: Application) {
        val consented = checkGdprConsentAccepted(application)
        // The result is sent whether true or false, so revoking GDPR consent also reaches the
        // wrapper.
        OpenSignalWrapper.onUserConsentChanged(application, consented)
    }

    fun onNonGdprConsentChanged(application: Application, consented: Boolean) {
        OpenSignalWrapper.onUserConsentChanged(application, consented)
    }

    fun onPrivacyPopupAccepted(application: Application) {
        val consented = LegacyAdPreferencesUseCase(application).legacyHasConsentedPersonalizedAds()
        OpenSignalWrapper.onUserConsentChanged(application, consented)
    }

    /**
     * Both are required: consent to the vendor, and every id in GDPR_PURPOSES among the stored
     * purpose consents. Extra stored ids do not matter.
     */
    fun checkGdprConsentAccepted(application: Application): Boolean {
        // TCF vendor id checked for the data collection consent
        val hasVendorConsent = IABTCFUtils.hasConsentedToTcfVendor(
            application,
            1263
        )
        val hasAllPurposes = IABTCFUtils.getTcfPurposeConsents(application)
            .containsAll(OpenSignalWrapper.GDPR_PURPOSES)

        return hasVendorConsent && hasAllPurposes
    }

}

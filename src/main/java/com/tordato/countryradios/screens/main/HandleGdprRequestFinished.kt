/*
 * Decides what follows a finished GDPR consent request: the tops menu outside the consent region,
 * otherwise the consent popup when the form is required or when shouldRequestAgain allows it.
 */
package com.tordato.countryradios.screens.main

import androidx.lifecycle.withResumed

import com.appgeneration.coreprovider.consent.AdsConsent
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.handleGdprRequestFinished(
    insideConsentRegion: Boolean,
    mustShowForm: Boolean,
    adsConsent: AdsConsent,
    timeNow: Long,
    configuration: CmpPopupConfiguration,
) {
    if (!insideConsentRegion) {
        // Suspends until the activity is resumed, so the dialog is never shown to a paused screen.
        lifecycle.withResumed {
            showTopsMenuDialog()
        }
        return
    }

    // The consent form is required, show it
    if (mustShowForm) {
        showConsentPopup()
        observeCmpDialogFinished(adsConsent)
    } else {
        val requestAgain = withContext(Dispatchers.IO) {
            shouldRequestAgain(adsConsent, timeNow, configuration)
        }

        // A null result, meaning consent status is unknown, shows nothing.
        if (requestAgain == true) {
            showConsentPopup()
        }
    }
}

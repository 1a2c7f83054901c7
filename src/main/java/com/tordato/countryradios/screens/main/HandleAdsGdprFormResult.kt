/*
 * Hands the result of the ads consent request to the activity, renaming the flags to the
 * activity's parameter names. A paid user gets no handling at all.
 */
package com.tordato.countryradios.screens.main

import com.appgeneration.coreprovider.consent.AdsConsent
import com.appgeneration.ituner.application.AppSettingsManager
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration

suspend fun handleAdsGdprFormResult(
    shouldShowAdsGdpr: Boolean,
    activity: MainActivity,
    optionalAdsConsentRequested: Boolean,
    adsConsent: AdsConsent,
    appOpenTimestamp: Long,
    remoteConfiguration: CmpPopupConfiguration,
) {
    // For a paid user the activity is never told that the request finished.
    if (AppSettingsManager.isPaid()) return

    activity.handleGdprRequestFinished(
        insideConsentRegion = optionalAdsConsentRequested,
        mustShowForm = shouldShowAdsGdpr,
        adsConsent = adsConsent,
        timeNow = appOpenTimestamp,
        configuration = remoteConfiguration,
    )
}

/*
 * Returns null when consent status is unknown, and true only when personalized ads were refused
 * and enough minutes passed since the last consent.
 */
package com.tordato.countryradios.screens.main

import com.appgeneration.coreprovider.consent.AdsConsent
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration

internal fun shouldRequestAgain(
    adsConsent: AdsConsent,
    timeNow: Long,
    configuration: CmpPopupConfiguration,
): Boolean? {
    val gdprUserConsentedToTcfPersonalizedAds = adsConsent.gdprUserConsentedToTcfPersonalizedAds() ?: return null
    // Integer division truncates, so 150000 ms elapsed gives 2 minutes.
    val diff = (timeNow - adsConsent.getTimestampFromLastConsent()) / (1000 * 60)

    return !gdprUserConsentedToTcfPersonalizedAds &&
        diff >= configuration.timeSinceLastPopupMinutes
}

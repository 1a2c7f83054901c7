/*
 * Records tops menu consent, first disabling the remote consent dialog when the call comes from
 * the GDPR dialog.
 */
package com.tordato.countryradios.screens.main

import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote

internal fun MainActivity.changeTopsMenuConsent(fromGdprDialog: Boolean) {
    if (fromGdprDialog) {
        DataCollectionWarningRemote.disableConsentDialog(application)
    }
    // Both arguments are always true, whatever fromGdprDialog is.
    CountryRadiosApplication.instance.topsMenuDataSource
        .changeConsent(true, true)
}

/*
 * Switches to the IO dispatcher to change the tops-menu consent and returns whatever changeConsent
 * returns.
 */
package com.tordato.countryradios.screens.main

import android.content.Context
import com.tordato.countryradios.CountryRadiosApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Collection is allowed; `consent` tells whether it came from the consent form itself.
@Suppress("UNUSED_PARAMETER")
suspend fun updateTopsMenuConsent(context: Context, consent: Boolean) = withContext(Dispatchers.IO) {
    // The first argument is always true here; only the second varies.
    CountryRadiosApplication.instance.topsMenuDataSource.changeConsent(true, consent)
}

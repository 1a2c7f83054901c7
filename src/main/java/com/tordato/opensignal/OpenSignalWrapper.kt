/*
 * Holds the TCF purpose ids that OpenSignalUseCases requires for GDPR consent, along with
 * application, consent and collection-state hooks.
 */
package com.tordato.opensignal

import android.app.Application

object OpenSignalWrapper {

    val GDPR_PURPOSES: List<Int> = listOf(
        1,
        8,
        10
    )

    fun onCreateApplication(application: Application) {}

    fun onUserConsentChanged(application: Application, consented: Boolean) {}

    fun isCollectingData(application: Application): Boolean? = null
}

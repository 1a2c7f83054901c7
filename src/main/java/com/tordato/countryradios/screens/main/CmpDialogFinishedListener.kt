/*
 * Reacts to the consent form closing. It first updates the activity's tops-menu consent, marked as
 * coming from the GDPR dialog. It then reruns OpenSignalUseCases.onGdprConsentChanged on the IO
 * dispatcher, in a coroutine not tied to the activity.
 */
package com.tordato.countryradios.screens.main

import com.appgeneration.coreprovider.consent.AdsConsent
import com.appgeneration.coreprovider.consent.listeners.ConsentListener
import com.tordato.countryradios.usecases.OpenSignalUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Forwards the answer of the required GDPR form to the tops menu and OpenSignal.
@Suppress("UNUSED_PARAMETER")
class CmpDialogFinishedListener(
    adsConsent: AdsConsent,
    private val activity: MainActivity,
) : ConsentListener {

    override fun onConsentFormFinished() {
        activity.changeTopsMenuConsent(fromGdprDialog = true)
        // Only the application is captured, so the coroutine holds no reference to the activity.
        val application = activity.application
        GlobalScope.launch(Dispatchers.IO) {
            OpenSignalUseCases.onGdprConsentChanged(application)
        }
    }
}

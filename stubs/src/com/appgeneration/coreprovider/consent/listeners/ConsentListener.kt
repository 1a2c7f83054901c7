// Stand-in for the consent SDK: called when the GDPR form is answered.
package com.appgeneration.coreprovider.consent.listeners

interface ConsentListener {
    fun onConsentFormFinished()
}

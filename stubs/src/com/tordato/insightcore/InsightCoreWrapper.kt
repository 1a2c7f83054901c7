// Stand-in for the InsightCore SDK wrapper: records the consent answer; collects nothing.
package com.tordato.insightcore

object InsightCoreWrapper {

    var consentAllowed: Boolean? = null
        private set

    fun onConsentFormAccepted(allowed: Boolean) {
        consentAllowed = allowed
    }
}

// Stand-in for the consent SDK: preload result callback.
package com.appgeneration.coreprovider.consent.listeners

interface PreloadConsentListener {
    fun onRequestFinished(success: Boolean, gdprShown: Boolean, rgpdShown: Boolean)
}

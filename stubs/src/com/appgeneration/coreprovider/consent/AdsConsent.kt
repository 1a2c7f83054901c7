// Stand-in for the consent SDK (CMP): plain AlertDialog forms, answers stored under the IAB TCF keys.
package com.appgeneration.coreprovider.consent

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.appgeneration.coreprovider.consent.listeners.ConsentListener
import com.appgeneration.coreprovider.consent.listeners.PreloadConsentListener
import java.util.Locale

class AdsConsent(private val application: Application) {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(application)
    private val listeners = mutableListOf<ConsentListener>()
    private var form: AlertDialog? = null

    fun observePreload(listener: PreloadConsentListener) {
        Handler(Looper.getMainLooper()).post {
            val inside = isUserInsideConsentRegion()
            listener.onRequestFinished(isUserLocationKnown(), inside, inside && !prefs.contains(PURPOSES))
        }
    }

    fun addConsentListener(listener: ConsentListener) {
        listeners.add(listener)
    }

    // An automatic request (not continued from settings) skips users who already consented.
    fun loadAndShowConsentPopup(activity: Activity, isContinued: Boolean) {
        if (!isUserInsideConsentRegion() || !isContinued && gdprUserConsentedToTcfPersonalizedAds() == true) return
        if (form?.let { it.isShowing && it.ownerActivity?.isDestroyed == false } == true) return
        form = AlertDialog.Builder(activity)
            .setMessage("We and our partners store and access information on your device to show personalised ads.")
            .setCancelable(false)
            .setPositiveButton("Accept all") { _, _ -> storeAnswer("1") }
            .setNegativeButton("Reject all") { _, _ -> storeAnswer("0") }
            .show()
    }

    fun showNotGdprConsentScreen(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage("This app and its partners collect usage and device data to show ads. See the privacy policy.")
            .setPositiveButton(android.R.string.ok) { _, _ -> prefs.edit { putString("IABUSPrivacy_String", "1YNN") } }
            .show()
    }

    // Null while no answer is stored; else consent to purposes 1, 3 and 4 (personalised ads).
    fun gdprUserConsentedToTcfPersonalizedAds(): Boolean? {
        val purposes = prefs.getString(PURPOSES, null) ?: return null
        return listOf(0, 2, 3).all { purposes.getOrNull(it) == '1' }
    }

    fun getTimestampFromLastConsent(): Long = prefs.getLong(TIMESTAMP, 0L)

    fun isUserLocationKnown(): Boolean = region() != null

    fun isUserInsideConsentRegion(): Boolean = region() == true

    private fun storeAnswer(bit: String) {
        prefs.edit {
            putInt("IABTCF_gdprApplies", 1)
            // Every purpose gets the same bit and no IABTCF_TCString is written, whereas a TCF CMP
            // stores each purpose's choice and the encoded TC string.
            putString(PURPOSES, bit.repeat(11))
            putString("IABTCF_VendorConsents", bit.repeat(1300))
            putLong(TIMESTAMP, System.currentTimeMillis())
        }
        // Each listener hears about one answer only.
        val finished = listeners.toList()
        listeners.clear()
        finished.forEach { it.onConsentFormFinished() }
    }

    // No geolocation service: the setting "consent_debug_region" (EEA/OTHER), else the locale's country; null = unknown.
    private fun region(): Boolean? {
        prefs.getString("consent_debug_region", null)?.let { return it == "EEA" }
        val country = Locale.getDefault().country
        return if (country.isEmpty()) null else country in EEA.split(' ')
    }

    companion object {
        private const val PURPOSES = "IABTCF_PurposeConsents"
        private const val TIMESTAMP = "consent_stand_in_last_consent_timestamp"
        private const val EEA = "AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO"
    }
}

// Stand-in for the consent SDK (CMP): plain AlertDialog forms, answers stored under the IAB TCF keys.
package com.appgeneration.coreprovider.consent

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import com.appgeneration.coreprovider.consent.listeners.ConsentListener
import com.appgeneration.coreprovider.consent.listeners.PreloadConsentListener
import java.util.Locale

class AdsConsent(private val application: Application) {

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(application)
    private val listeners = mutableListOf<ConsentListener>()
    private var form: Dialog? = null

    fun observePreload(listener: PreloadConsentListener) {
        Handler(Looper.getMainLooper()).post {
            val inside = isUserInsideConsentRegion()
            listener.onRequestFinished(isUserLocationKnown(), inside, inside && !prefs.contains(KEY_PURPOSES))
        }
    }

    fun addConsentListener(listener: ConsentListener) {
        listeners.add(listener)
    }

    // Inside the region only. An automatic request (not continued from settings) skips users who
    // already consented to personalized ads, and a form already on screen is not shown twice.
    fun loadAndShowConsentPopup(activity: Activity, isContinued: Boolean) {
        if (!isUserInsideConsentRegion()) return
        if (!isContinued && gdprUserConsentedToTcfPersonalizedAds() == true) return
        if (form?.let { it.isShowing && it.ownerActivity?.isDestroyed == false } == true) return
        form = AlertDialog.Builder(activity)
            .setTitle("Your privacy choices")
            .setMessage(
                "We and our partners store and access information on your device to show " +
                    "personalised ads and content, measure them and improve our services."
            )
            .setCancelable(false)
            .setPositiveButton("Accept all") { _, _ -> storeAnswer(true) }
            .setNegativeButton("Reject all") { _, _ -> storeAnswer(false) }
            .show()
    }

    fun showNotGdprConsentScreen(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Your data")
            .setMessage(
                "This app and its partners collect usage and device data to show ads and " +
                    "improve the service. See the privacy policy for details."
            )
            .setPositiveButton(android.R.string.ok) { _, _ ->
                prefs.edit().putString("IABUSPrivacy_String", "1YNN").apply()
            }
            .show()
    }

    // Null while no answer is stored; else consent to purposes 1, 3 and 4 (personalised ads).
    fun gdprUserConsentedToTcfPersonalizedAds(): Boolean? {
        val purposes = prefs.getString(KEY_PURPOSES, null) ?: return null
        return listOf(1, 3, 4).all { purposes.getOrNull(it - 1) == '1' }
    }

    fun getTimestampFromLastConsent(): Long = prefs.getLong(KEY_TIMESTAMP, 0L)

    fun isUserLocationKnown(): Boolean = region() != null

    fun isUserInsideConsentRegion(): Boolean = region() == true

    private fun storeAnswer(accepted: Boolean) {
        val bit = if (accepted) "1" else "0"
        prefs.edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString(KEY_PURPOSES, bit.repeat(PURPOSE_COUNT))
            .putString(KEY_VENDORS, bit.repeat(VENDOR_COUNT))
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .apply()
        // Each listener hears about one answer only.
        val finished = listeners.toList()
        listeners.clear()
        finished.forEach { it.onConsentFormFinished() }
    }

    // No geolocation service here: a debug setting, else the SIM or locale country. Null = unknown.
    private fun region(): Boolean? {
        when (prefs.getString(KEY_DEBUG_REGION, null)) {
            "EEA" -> return true
            "OTHER" -> return false
        }
        val telephony = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val country = telephony?.simCountryIso.orEmpty().ifEmpty { Locale.getDefault().country }
        return if (country.isEmpty()) null else country.uppercase(Locale.ROOT) in EEA
    }

    companion object {
        private const val KEY_PURPOSES = "IABTCF_PurposeConsents"
        private const val KEY_VENDORS = "IABTCF_VendorConsents"
        private const val KEY_TIMESTAMP = "consent_stand_in_last_consent_timestamp"
        private const val KEY_DEBUG_REGION = "consent_debug_region"
        private const val PURPOSE_COUNT = 11
        private const val VENDOR_COUNT = 1300
        private val EEA = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"
        )
    }
}

/*
 * Answers consent questions from the TCF strings kept in default shared preferences. A missing key
 * reads as an empty string, so every check then reports no consent.
 */
package com.appgeneration.coreprovider.consent.iab

import android.content.Context
import androidx.preference.PreferenceManager

// Reads the TCF strings a consent SDK stores: position n-1 of each '0'/'1' string is id n.
object IABTCFUtils {

    /**
     * Id 0, negative ids and ids past the string's end give null from getOrNull, so they count as
     * not consented.
     */
    fun hasConsentedToTcfVendor(context: Context, id: Int): Boolean =
        read(context, "IABTCF_VendorConsents").getOrNull(id - 1) == '1'

    // The consented purpose ids.
    fun getTcfPurposeConsents(context: Context): List<Int> =
        read(context, "IABTCF_PurposeConsents").withIndex().filter { it.value == '1' }.map { it.index + 1 }

    private fun read(context: Context, key: String): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, null).orEmpty()
}

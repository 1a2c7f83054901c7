/*
 * Keeps two separate flags for the data collection dialog: displayed, set when the dialog is
 * shown, and disabled, set through disableConsentDialog.
 */
package com.tordato.countryradios.screens.datacollection

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

object DataCollectionWarningRemote {

    private const val KEY_DISPLAYED = "data_collection_dialog_displayed"
    private const val KEY_DISABLED = "data_collection_dialog_disabled"

    // Shown at most once, and never after the GDPR form turned it off.
    fun showDynamicDialog(context: Context) {
        // A context that is not a FragmentActivity shows nothing and sets no flag.
        val activity = context as? FragmentActivity ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        if (prefs.getBoolean(KEY_DISPLAYED, false) || prefs.getBoolean(KEY_DISABLED, false)) return
        DataCollectionWarningDialog().show(activity.supportFragmentManager, "DATA_COLLECTION_WARNING")
        // The flag is set as soon as show is requested, not when the user closes the dialog.
        prefs.edit().putBoolean(KEY_DISPLAYED, true).apply()
    }

    fun wasDialogDisplayed(application: Application): Boolean =
        PreferenceManager.getDefaultSharedPreferences(application).getBoolean(KEY_DISPLAYED, false)

    fun disableConsentDialog(application: Application) {
        // Leaves the displayed flag unchanged.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean(KEY_DISABLED, true).apply()
    }
}

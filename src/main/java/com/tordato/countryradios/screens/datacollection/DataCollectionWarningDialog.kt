/*
 * A data collection notice that reports to its activity: the privacy policy button calls
 * clickedShowPrivacyPolicy, and every dismissal calls dismissedDialog.
 */
package com.tordato.countryradios.screens.datacollection

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tordato.radios.pl.R

// The hosting activity implements Listener.
class DataCollectionWarningDialog : DialogFragment() {

    interface Listener {
        fun clickedShowPrivacyPolicy()
        fun dismissedDialog()
    }

    /**
     * Looked up on each use, so it is null when the fragment is detached or the activity does not
     * implement Listener.
     */
    private val listener: Listener?
        get() = activity as? Listener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.data_collection_title)
            .setMessage(R.string.data_collection_message)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.data_collection_privacy_policy, null)
            .create()
        // The privacy policy button keeps the dialog open.
        dialog.setOnShowListener {
            // Buttons exist only once the dialog is shown; setting this click listener removes
            // AlertDialog's own dismiss on click.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                listener?.clickedShowPrivacyPolicy()
            }
        }
        return dialog
    }

    // OK, back and outside taps all end here.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.dismissedDialog()
    }
}

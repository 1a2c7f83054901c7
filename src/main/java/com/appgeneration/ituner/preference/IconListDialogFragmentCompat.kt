/*
 * Builds the choice list and commits a tapped value when the dialog closes. clickedValue carries
 * the choice from the click handler to onDialogClosed.
 */
package com.appgeneration.ituner.preference

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.PreferenceDialogFragmentCompat

// Single-choice dialog of a ListPreference.
abstract class IconListDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    /**
     * Null until a row is tapped. Closing without a tap leaves the preference unchanged.
     */
    var clickedValue: String? = null

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        val pref = preference as ListPreference
        val groups = (pref as? ExpandableListPreference)?.entryGroups
        val labels = pref.entries.orEmpty().indices.map { i ->
            val group = groups?.getOrNull(i)
            // Group "Pop" and entry "Radio 1" give "Pop: Radio 1". A null or empty group shows the
            // entry alone.
            if (group.isNullOrEmpty()) pref.entries[i] else "$group: ${pref.entries[i]}"
        }
        // Preselects the row of the current value. findIndexOfValue returns -1 when nothing
        // matches, and then no row is checked.
        builder.setSingleChoiceItems(labels.toTypedArray(), pref.findIndexOfValue(pref.value)) { dialog, which ->
            clickedValue = pref.entryValues[which].toString()
            // Same as ListPreferenceDialogFragmentCompat: a click chooses and closes.
            onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss()
        }
        // Removes the OK button, because tapping a row already commits the choice.
        builder.setPositiveButton(null, null)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        val value = clickedValue ?: return
        val pref = preference as ListPreference
        if (positiveResult && pref.callChangeListener(value)) {
            pref.value = value
        }
    }
}

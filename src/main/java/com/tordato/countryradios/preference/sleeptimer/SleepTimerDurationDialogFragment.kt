/*
 * Edits the sleep timer length in minutes. newInstance saves the preference key and the current
 * minutes, the dialog shows a picker from durationPicker, and OK stores the picked value under
 * that key; SleepTimerPreferenceDialogFragment uses the same picker builder.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.tordato.radios.pl.R

class SleepTimerDurationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val args = requireArguments()
        val picker = durationPicker(context, args.getInt(ARG_DURATION))

        return AlertDialog.Builder(context)
            .setTitle(R.string.sleep_timer_duration_title)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                picker.clearFocus() // commits a typed value
                PreferenceManager.getDefaultSharedPreferences(context).edit {
                    // Written with putInt, and SleepTimerPreference reads its duration with
                    // getInt, so the two agree on the type.
                    putInt(args.getString(ARG_PREF_KEY), picker.value)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_PREF_KEY = "prefKey"
        private const val ARG_DURATION = "duration"

        fun newInstance(prefKey: String, duration: Int): SleepTimerDurationDialogFragment {
            val fragment = SleepTimerDurationDialogFragment()
            fragment.arguments = bundleOf(ARG_PREF_KEY to prefKey, ARG_DURATION to duration)
            return fragment
        }

        /**
         * The range runs from one minute to three hours.
         */
        fun durationPicker(context: Context, minutes: Int): NumberPicker =
            NumberPicker(context).apply {
                minValue = 1
                maxValue = 180
                // Keeps the preset inside the 1–180 range, so 0 becomes 1 and 240 becomes 180.
                value = minutes.coerceIn(1, 180)
            }
    }
}

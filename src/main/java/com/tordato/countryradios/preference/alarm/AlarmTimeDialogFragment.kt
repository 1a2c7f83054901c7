/*
 * Lets the user pick an alarm time. newInstance stores the preference key and the starting hour
 * and minute as arguments, the dialog shows a TimePicker preset from them, and OK writes the
 * picked time as a string under that key.
 */
package com.tordato.countryradios.preference.alarm

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.preference.TimePreference
import java.time.LocalTime

class AlarmTimeDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val args = requireArguments()
        val picker = TimePicker(context)
        // Follows the device's 12-hour or 24-hour setting.
        picker.setIs24HourView(DateFormat.is24HourFormat(context))
        picker.hour = args.getInt(ARG_HOUR)
        picker.minute = args.getInt(ARG_MINUTE)

        return AlertDialog.Builder(context)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                PreferenceManager.getDefaultSharedPreferences(context).edit {
                    // The string is built by TimePreference.format, so it takes that class's time
                    // format; Cancel leaves the preference untouched.
                    putString(args.getString(ARG_KEY), TimePreference.format(picker.hour, picker.minute))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_KEY = "key"
        private const val ARG_HOUR = "hour"
        private const val ARG_MINUTE = "minute"

        fun newInstance(key: String, time: LocalTime): AlarmTimeDialogFragment {
            val fragment = AlarmTimeDialogFragment()
            // Seconds are dropped, so 07:30:45 is stored as hour 7 and minute 30; arguments
            // survive fragment recreation, unlike constructor parameters.
            fragment.arguments = bundleOf(ARG_KEY to key, ARG_HOUR to time.hour, ARG_MINUTE to time.minute)
            return fragment
        }
    }
}

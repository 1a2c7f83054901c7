package com.tordato.countryradios.preference.sleeptimer

import android.content.Context
import android.view.View
import android.widget.NumberPicker
import androidx.core.os.bundleOf
import androidx.preference.PreferenceDialogFragmentCompat
import com.appgeneration.ituner.preference.NumberPickerPreference

/** The dialog of the NumberPickerPreference that holds the sleep timer duration (minutes). */
class SleepTimerPreferenceDialogFragment : PreferenceDialogFragmentCompat() {

    private var picker: NumberPicker? = null

    override fun onCreateDialogView(context: Context): View {
        val pref = preference as NumberPickerPreference
        return SleepTimerDurationDialogFragment.durationPicker(context, pref.value).also { picker = it }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        val picker = picker
        if (!positiveResult || picker == null) return
        picker.clearFocus() // commits a typed value
        val pref = preference as NumberPickerPreference
        if (pref.callChangeListener(picker.value)) {
            pref.value = picker.value
        }
    }

    companion object {
        fun newInstance(key: String): SleepTimerPreferenceDialogFragment {
            val fragment = SleepTimerPreferenceDialogFragment()
            fragment.arguments = bundleOf("key" to key) // PreferenceDialogFragmentCompat.ARG_KEY
            return fragment
        }
    }
}

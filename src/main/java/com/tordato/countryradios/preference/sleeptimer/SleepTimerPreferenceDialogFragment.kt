/*
 * Replaces the generic number-picker dialog body with the sleep timer's 1–180 minute picker.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.content.Context
import androidx.core.os.bundleOf
import com.appgeneration.ituner.preference.NumberPickerPreference
import com.appgeneration.ituner.preference.NumberPickerPreferenceDialogFragmentCompat

// The sleep timer duration's picker (minutes) instead of the generic range.
class SleepTimerPreferenceDialogFragment : NumberPickerPreferenceDialogFragmentCompat() {

    /**
     * The picker is stored in the inherited picker field; the preference must be a
     * NumberPickerPreference, and its value is the preset.
     */
    override fun onCreateDialogView(context: Context) =
        SleepTimerDurationDialogFragment.durationPicker(context, (preference as NumberPickerPreference).value).also { picker = it }

    companion object {
        /**
         * key is the argument name that preference dialog fragments use to find their preference.
         */
        fun newInstance(key: String) = SleepTimerPreferenceDialogFragment().apply { arguments = bundleOf("key" to key) }
    }
}

/*
 * Integer preference edited with a NumberPicker dialog. Every assignment to value persists the
 * number and redraws the preference. The dialog fragment builds a picker bounded by the
 * preference's min and max, and writes the number back on OK, only if the change listener accepts
 * it.
 */
package com.appgeneration.ituner.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.NumberPicker
import androidx.core.os.bundleOf
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat

class NumberPickerPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {
    var minValue = 1
    var maxValue = 120

    /**
     * Starts at minValue, then onSetInitialValue replaces it with the stored or default number.
     */
    var value: Int = minValue
        set(newValue) {
            field = newValue
            persistInt(newValue)
            notifyChanged()
        }

    /**
     * A default attribute that is not set yields minValue.
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getInt(index, minValue)

    override fun onSetInitialValue(defaultValue: Any?) {
        // The stored number is used when one exists, otherwise the default. Assigning through
        // value also persists it.
        value = getPersistedInt(defaultValue as? Int ?: minValue)
    }
}

open class NumberPickerPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    lateinit var picker: NumberPicker

    override fun onCreateDialogView(context: Context): View {
        val pref = preference as NumberPickerPreference
        picker = NumberPicker(context).apply {
            minValue = pref.minValue
            maxValue = pref.maxValue
            value = pref.value
            // Keeps scrolling from wrapping past maxValue back to minValue.
            wrapSelectorWheel = false
        }
        return picker
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // Cancel or dismissal leaves the stored number untouched.
        if (!positiveResult) return
        // Commits a number still being typed into the picker.
        picker.clearFocus()
        val pref = preference as NumberPickerPreference
        // The listener can veto the change; then nothing is stored.
        if (pref.callChangeListener(picker.value)) {
            pref.value = picker.value
        }
    }

    companion object {
        fun newInstance(key: String) = NumberPickerPreferenceDialogFragmentCompat().apply {
            arguments = bundleOf("key" to key)
        }
    }
}

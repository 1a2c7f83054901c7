/*
 * Time-of-day preference and its TimePicker dialog. Each assignment to time persists the text and
 * redraws the preference. The dialog splits the text into hour and minute for the picker, and on
 * OK formats the picked values back, only if the change listener approves.
 */
package com.appgeneration.ituner.preference

import android.content.Context
import android.content.res.TypedArray
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import android.widget.TimePicker
import androidx.core.os.bundleOf
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat
import java.util.Locale

/** A DialogPreference storing a time of day as "HH:mm". */
class TimePreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    var time: String = "00:00"
        set(newValue) {
            field = newValue
            persistString(newValue)
            notifyChanged()
        }

    /**
     * A missing XML default gives null, so onSetInitialValue falls back to "00:00".
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getString(index)

    override fun onSetInitialValue(defaultValue: Any?) {
        // The stored text is used when present; the default is used only when nothing is
        // persisted.
        time = getPersistedString(defaultValue as? String ?: "00:00")
    }

    companion object {
        /**
         * " 7:05" gives hour 7 and minute 5 after trimming. Each part must be an integer or toInt
         * throws.
         */
        fun getHour(str: String): Int = str.substringBefore(':').trim().toInt()

        fun getMinute(str: String): Int = str.substringAfter(':').trim().toInt()

        /**
         * Locale.US keeps ASCII digits; e.g. hour 9 and minute 5 give "09:05".
         */
        fun format(hour: Int, minute: Int): String = String.format(Locale.US, "%02d:%02d", hour, minute)
    }
}

class TimePreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    lateinit var picker: TimePicker

    override fun onCreateDialogView(context: Context): View {
        val time = (preference as TimePreference).time
        picker = TimePicker(context).apply {
            // Display follows the device's 12/24-hour setting, while the stored text is always
            // 24-hour.
            setIs24HourView(DateFormat.is24HourFormat(context))
            hour = TimePreference.getHour(time)
            minute = TimePreference.getMinute(time)
        }
        return picker
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // Cancel or dismissal keeps the stored time.
        if (!positiveResult) return
        val pref = preference as TimePreference
        // The picker reports a 0 to 23 hour even in 12-hour view, so the stored text stays in
        // 24-hour form.
        val value = TimePreference.format(picker.hour, picker.minute)
        if (pref.callChangeListener(value)) {
            pref.time = value
        }
    }

    companion object {
        fun newInstance(key: String) = TimePreferenceDialogFragmentCompat().apply {
            arguments = bundleOf("key" to key)
        }
    }
}

// Written as Android's view-binding generator writes it for res/layout/preference_alarm.xml.
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.SwitchCompat
import com.tordato.radios.pl.R

/**
 * Holds the alarm preference row: an on/off switch, the time text and one toggle per weekday, all
 * found once when the binding is built.
 */
class PreferenceAlarmBinding private constructor(val root: LinearLayout) {
    @JvmField val alarmOnOff: SwitchCompat = root.requireView(R.id.alarm_on_off)
    @JvmField val alarmTime: TextView = root.requireView(R.id.alarm_time)
    /**
     * This is the container of the day toggles, but each toggle below is found from the root and
     * not through this field.
     */
    @JvmField val weekdays: LinearLayout = root.requireView(R.id.weekdays)
    /**
     * There are seven day toggles from Monday to Sunday, each in its own field; a missing one
     * makes bind throw through requireView.
     */
    @JvmField val monday: ToggleButton = root.requireView(R.id.monday)
    @JvmField val tuesday: ToggleButton = root.requireView(R.id.tuesday)
    @JvmField val wednesday: ToggleButton = root.requireView(R.id.wednesday)
    @JvmField val thursday: ToggleButton = root.requireView(R.id.thursday)
    @JvmField val friday: ToggleButton = root.requireView(R.id.friday)
    @JvmField val saturday: ToggleButton = root.requireView(R.id.saturday)
    @JvmField val sunday: ToggleButton = root.requireView(R.id.sunday)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PreferenceAlarmBinding {
            val root = inflater.inflate(R.layout.preference_alarm, parent, false)
            // The view is attached only after a detached inflate; if attachToParent is true and
            // parent is null, this throws.
            if (attachToParent) parent!!.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View) = PreferenceAlarmBinding(rootView as LinearLayout)
    }
}

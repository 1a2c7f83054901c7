/*
 * An alarm settings row with an on/off switch, a formatted time and seven weekday toggle buttons,
 * backed by the preference's SharedPreferences. State is read once when the preference joins the
 * hierarchy and is then pushed into fresh views each time onBindViewHolder runs. Switch and day
 * changes update the in-memory fields and are written back through saveData. The time is only read
 * here: a click reports the time key through timeClickedListener, and updateTimeWidget later
 * reloads the stored value. Methods that touch binding need onBindViewHolder to have run first.
 */
package com.tordato.countryradios.preference.alarm

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.ToggleButton
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.core.view.children
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.appgeneration.ituner.preference.TimePreference
import com.tordato.countryradios.databinding.PreferenceAlarmBinding
import com.tordato.radios.pl.R
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.LinkedList

class AlarmPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    lateinit var binding: PreferenceAlarmBinding
    val formatter: DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    /**
     * True only while onBindViewHolder copies stored state into the views, so that listeners fired
     * by those isChecked assignments don't write back through saveData.
     */
    var isBindingViewHolder = false

    private lateinit var time: LocalTime
    private var alarmEnabled: Boolean = false
    /**
     * Holds day strings "1" to "7", numbered the way Calendar numbers days: Sunday is "1" and
     * Saturday is "7".
     */
    var weekdays: MutableSet<String> = mutableSetOf()

    /**
     * Receives the time key when the time text is tapped; this class never edits the time itself.
     */
    var timeClickedListener: PropertyClicked? = null

    fun interface PropertyClicked {
        fun onPropertyClicked(key: String)
    }

    init {
        layoutResource = R.layout.preference_alarm
    }

    fun isInitialized(): Boolean {
        return this::binding.isInitialized
    }

    fun saveData() {
        // Skips writes while the views are being filled from stored state.
        if (isBindingViewHolder) return

        val prefs = sharedPreferences ?: return
        // The day listeners change weekdays in place, so a separate immutable set is handed to the
        // editor.
        val newWeekdays = weekdays.toSet()

        prefs.edit {
            // The time key is not written here, only the switch state and the days.
            putBoolean(prefKey(R.string.pref_key_alarm), alarmEnabled)
            putStringSet(prefKey(R.string.pref_key_alarm_days), newWeekdays)
        }
    }

    fun setTimeClickListener(timeClickListener: PropertyClicked?) {
        this.timeClickedListener = timeClickListener
    }

    fun setAlarmEnabled(newValue: Boolean) {
        // Before the first bind this returns without updating alarmEnabled.
        if (!isInitialized()) return

        alarmEnabled = newValue
        // If the state changes, this fires the switch listener, which repeats the update and save
        // below; the explicit calls cover the case where the state stays the same.
        binding.alarmOnOff.isChecked = newValue

        updateIsEnabledDependencies(newValue)

        saveData()
    }

    fun updateTimeWidget() {
        if (!isInitialized()) return

        val prefs = sharedPreferences ?: return

        // Reloads a time stored elsewhere, for example after the key was reported through
        // timeClickedListener; a missing value falls back to "00:00".
        val timeStr = prefs.getString(prefKey(R.string.pref_key_alarm_time), "00:00")

        time = parseFireTime(timeStr)

        bindTime()
    }

    fun getTime(): LocalTime {
        return time
    }

    fun getAlarmEnabled(): Boolean {
        return alarmEnabled
    }

    override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
        super.onAttachedToHierarchy(preferenceManager)
        // Loads state before any view is bound, so onBindViewHolder has values to show.
        readSharedPreferences()

    }


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // A holder may be rebound, so binding and its listeners are replaced on each call.
        binding = PreferenceAlarmBinding.bind(holder.itemView)

        binding.alarmOnOff.setOnCheckedChangeListener { _, isChecked ->
            alarmEnabled = isChecked
            updateIsEnabledDependencies(isChecked)
            saveData()
        }


        // The switch listener is already attached, so the isChecked assignment below can fire it;
        // this flag keeps that call from saving.
        isBindingViewHolder = true

        // Reorders and relabels the day buttons before their checked state is restored.
        initWeekdays()

        binding.alarmOnOff.isChecked = alarmEnabled
        updateIsEnabledDependencies(alarmEnabled)
        bindTime()
        bindWeekdays()

        binding.alarmTime.setOnClickListener {
            val key = it.context.getString(R.string.pref_key_alarm_time)
            timeClickedListener?.onPropertyClicked(key)
        }

        // Attached after bindWeekdays, so restoring the checked states doesn't run this listener.
        setWeekdayChangeListeners()

        isBindingViewHolder = false
    }

    fun prefKey(@StringRes key: Int): String = context.getString(key)

    fun readSharedPreferences() {
        val prefs = sharedPreferences!!
        alarmEnabled = prefs.getBoolean(prefKey(R.string.pref_key_alarm), false)

        time = parseFireTime(
            prefs.getString(prefKey(R.string.pref_key_alarm_time), "00:00")
        )

        weekdays = prefs.getStringSet(prefKey(R.string.pref_key_alarm_days), null)?.toMutableSet()
            ?: mutableSetOf()
    }

    /**
     * A null string gives midnight; otherwise TimePreference extracts the hour and minute.
     */
    fun parseFireTime(timeStr: String?): LocalTime {
        return if (timeStr == null) {
            LocalTime.of(0, 0)
        } else {
            LocalTime.of(
                TimePreference.getHour(timeStr),
                TimePreference.getMinute(timeStr),
            )
        }
    }

    /**
     * The time and the day buttons follow the switch, while the switch itself stays enabled.
     */
    fun updateIsEnabledDependencies(isChecked: Boolean) {
        binding.alarmTime.isEnabled = isChecked
        binding.weekdays.children.forEach {
            it.isEnabled = isChecked
        }
    }

    fun initWeekdays() {
        // order days based on the locale's first day of the week

        val defaultOrder = listOf(
            binding.monday,
            binding.tuesday,
            binding.wednesday,
            binding.thursday,
            binding.friday,
            binding.saturday,
            binding.sunday,
        )
        val list = LinkedList<ToggleButton>(defaultOrder)
        // When the locale's week starts on Sunday, Sunday moves from last to first, giving Su Mo
        // Tu We Th Fr Sa; other locales keep Monday first.
        if (Calendar.getInstance().firstDayOfWeek == Calendar.SUNDAY) {
            list.removeLast()
            list.addFirst(binding.sunday)
        }

        // The buttons are removed and added back in the order chosen above.
        binding.weekdays.removeAllViews()
        list.forEach {
            binding.weekdays.addView(it)
        }

        // localized names
        binding.monday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_MONDAY).take(2))
        // Each label is the first two characters of the translated name, so "Tuesday" becomes
        // "Tu".
        binding.tuesday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_TUESDAY).take(2))
        binding.wednesday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_WEDNESDAY).take(2))
        binding.thursday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_THURSDAY).take(2))
        binding.friday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_FRIDAY).take(2))
        binding.saturday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_SATURDAY).take(2))
        binding.sunday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_SUNDAY).take(2))

    }

    /**
     * Both texts are set, so the label stays the same whether the day is checked or not.
     */
    fun ToggleButton.setTextBoth(text: String) {
        textOff = text
        textOn = text
    }

    fun bindTime() {
        // Uses the locale's SHORT time style, so 07:30 shows as "7:30 AM" in a US locale.
        binding.alarmTime.text = formatter.format(time)
    }

    fun bindWeekdays() {
        // Each day is checked only if its number is in weekdays, and any absent day is unchecked.
        for (day in listOf("1", "2", "3", "4", "5", "6", "7")) {
            val isAlarmOn = weekdays.contains(day)
            when (day) {
                "1" -> {
                    binding.sunday.isChecked = isAlarmOn
                }

                "2" -> {
                    binding.monday.isChecked = isAlarmOn
                }

                "3" -> {
                    binding.tuesday.isChecked = isAlarmOn
                }

                "4" -> {
                    binding.wednesday.isChecked = isAlarmOn
                }

                "5" -> {
                    binding.thursday.isChecked = isAlarmOn
                }

                "6" -> {
                    binding.friday.isChecked = isAlarmOn
                }

                "7" -> {
                    binding.saturday.isChecked = isAlarmOn
                }
            }
        }
    }

    fun setWeekdayChangeListeners() {
        val weekdayChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            val dayNumber = when {
                buttonView == binding.sunday -> "1"
                buttonView == binding.monday -> "2"
                buttonView == binding.tuesday -> "3"
                buttonView == binding.wednesday -> "4"
                buttonView == binding.thursday -> "5"
                buttonView == binding.friday -> "6"
                buttonView == binding.saturday -> "7"
                else -> null
            }

            if (dayNumber != null) {
                if (isChecked) {
                    weekdays.add(dayNumber)
                } else {
                    weekdays.remove(dayNumber)
                }

                // Each toggle writes the whole day set along with the switch state.
                saveData()
            }
        }

        binding.monday.setOnCheckedChangeListener(weekdayChangeListener)
        binding.tuesday.setOnCheckedChangeListener(weekdayChangeListener)
        binding.wednesday.setOnCheckedChangeListener(weekdayChangeListener)
        binding.thursday.setOnCheckedChangeListener(weekdayChangeListener)
        binding.friday.setOnCheckedChangeListener(weekdayChangeListener)
        binding.saturday.setOnCheckedChangeListener(weekdayChangeListener)
        binding.sunday.setOnCheckedChangeListener(weekdayChangeListener)
    }

}

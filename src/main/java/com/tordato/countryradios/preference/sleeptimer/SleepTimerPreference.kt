/*
 * A preference row that shows the sleep timer length and a start/stop toggle. It reads the minutes
 * and the start timestamp from shared preferences, reports clicks to a PropertyClicked listener,
 * and writes nothing itself. It keeps the views from the last bind so that the update methods can
 * redraw them later.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import android.widget.ToggleButton
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.tordato.radios.pl.R

class SleepTimerPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    interface PropertyClicked {
        fun onDurationClicked(prefKey: String, duration: Int)
        /**
         * duration is in minutes, not milliseconds.
         */
        fun onTimerStarted(startedTimestamp: Long, duration: Long)
        fun onTimerStopped()
    }

    /**
     * With no listener set, clicks do nothing, though the toggle still flips its own checked
     * state.
     */
    private var propertyClickListener: PropertyClicked? = null

    // Null until the first bind.
    private var durationView: TextView? = null
    private var startStopButton: ToggleButton? = null

    init {
        layoutResource = R.layout.preference_sleep_timer
    }

    fun setPropertyClickListener(listener: PropertyClicked?) {
        propertyClickListener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val durationView = holder.findViewById(R.id.sleep_timer_duration) as TextView
        val startStopButton = holder.findViewById(R.id.sleep_timer_start_stop) as ToggleButton
        this.durationView = durationView
        this.startStopButton = startStopButton

        durationView.setOnClickListener {
            // Sends the duration preference key along with the minutes currently stored.
            propertyClickListener?.onDurationClicked(context.getString(R.string.pref_key_sleep_timer_duration), duration())
        }
        // A click listener (not a checked-change one) so updates made from code report nothing.
        startStopButton.setOnClickListener {
            if (startStopButton.isChecked) {
                // The toggle has already flipped when this runs, so checked means the user has
                // just started the timer.
                propertyClickListener?.onTimerStarted(System.currentTimeMillis(), duration().toLong())
            } else {
                propertyClickListener?.onTimerStopped()
            }
        }

        updateDurationWidget()
        updatePlayPauseWidget()
    }

    fun setTimerEnabled(enabled: Boolean) {
        startStopButton?.isChecked = enabled
    }

    fun updateDurationWidget() {
        durationView?.text = context.getString(R.string.sleep_timer_minutes, duration())
    }

    fun updatePlayPauseWidget() {
        // Redraws from stored state, so the toggle goes back off if no running start timestamp is
        // stored.
        startStopButton?.isChecked = isRunning()
    }

    /** Minutes. */
    private fun duration(): Int =
        sharedPreferences?.getInt(context.getString(R.string.pref_key_sleep_timer_duration), DEFAULT_DURATION)
            ?: DEFAULT_DURATION

    /**
     * The timer counts as running when the start time is non-zero and its end is still ahead:
     * started at T with 30 minutes, it runs until T + 1,800,000 ms. Without attached preferences
     * the start reads 0, so it counts as stopped.
     */
    private fun isRunning(): Boolean {
        val started = sharedPreferences?.getLong(context.getString(R.string.pref_key_sleep_timer_started_timestamp), 0L) ?: 0L
        return started != 0L && started + duration() * 60_000L > System.currentTimeMillis()
    }

    companion object {
        const val DEFAULT_DURATION = 30
    }
}

/*
 * Robolectric tests that drive the preferences screen of MainActivity end to end: AppHost launches
 * the app against a local catalogue server, start() runs the services the app asked for, and
 * open() reaches the PreferencesFragment through the bottom bar. The helpers find preferences by a
 * short key (adding the "pref_key_" prefix), open and confirm their dialogs, and read the saved
 * values back from the default SharedPreferences. Alarms are listed and fired through
 * Robolectric's ShadowAlarmManager, and playback is read from the fragment's media controller.
 * After any step that starts a service, such as playing or firing an alarm, runStartedServices()
 * must run before state is checked, because nothing else runs those services.
 */
package com.tordato.countryradios.screens.preferences

import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.preference.ExpandableListPreference
import com.appgeneration.ituner.preference.ImageListPreference
import com.appgeneration.ituner.preference.NumberPickerPreference
import com.appgeneration.ituner.preference.TimePreference
import com.appgeneration.ituner.utils.AlarmReceiver
import com.appgeneration.ituner.utils.SleepTimerReceiver
import com.appgeneration.ituner.utils.UserAlarmUseCase
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity.MediaType.RADIO
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.host.AppHost
import com.tordato.radios.pl.R
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PreferencesFragmentTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own AppHost, and with it a
     * newly started local server and a MediaService2 bound for the media browser.
     */
    val host = AppHost()
    val app = MyApplication.instance
    /**
     * The shadow lets tests list the alarms the app scheduled and fire one at once, without
     * waiting for its trigger time.
     */
    val alarmManager = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
    lateinit var activity: MainActivity
    lateinit var fragment: PreferencesFragment

    @Before
    fun start() {
        // Order matters: the activity must exist before its service starts can be run (the
        // catalogue sync among them), and the list must be synced before the preferences screen is
        // opened.
        activity = host.launch().get()
        host.runStartedServices()
        open()
    }
    @After
    fun stop() = host.stop()

    fun idle() = host.idle()
    fun open() {
        // Going through home first makes selecting preferences a real tab change even when that
        // tab is already shown; tests call open() again to see a screen rebuilt after a purchase
        // or a config change.
        for (tab in listOf(R.id.tab_home, R.id.tab_preferences)) {
            activity.binding.crBottombar.selectedItemId = tab
            idle()
        }
        // The first fragment of the activity holds the tab content, and its first child is the
        // preferences screen; the cast throws if the tab switch did not take effect.
        fragment = activity.supportFragmentManager.fragments[0].childFragmentManager.fragments[0] as PreferencesFragment
    }
    /**
     * Gives null when the preference is not on the screen, which tests use to check that an item
     * is hidden.
     */
    fun pref(key: String) = fragment.findPreference<Preference>("pref_key_$key")
    /**
     * Gives the raw stored value, typed as it was written, or null when the key was never saved.
     */
    fun get(key: String) = PreferenceManager.getDefaultSharedPreferences(app).all["pref_key_$key"]
    /**
     * With a preference, the fragment is asked to show its dialog first; with none, the second let
     * still runs and returns the dialog a click has already opened, so a cast error means no
     * AlertDialog was the latest.
     */
    fun dialog(preference: Preference? = null) = preference?.let {
        fragment.onDisplayPreferenceDialog(it)
        idle()
    }.let { ShadowDialog.getLatestDialog() as AlertDialog }
    /**
     * Clicks the list row at that index, so pick(1) selects the second entry.
     */
    fun AlertDialog.pick(position: Int) = listView.performItemClick(null, position, 0).also { idle() }
    // hhmm: a time
    fun AlertDialog.ok(value: Int = 0) {
        // Confirms whatever picker the dialog holds: 705 gives hour 705 / 100 = 7 and minute 705 %
        // 100 = 5, while a NumberPicker takes the value as it is; a dialog without a picker
        // ignores the value and is just confirmed.
        when (val picker = findViewById<FrameLayout>(R.id.custom)?.getChildAt(0)) {
            is TimePicker -> {
                picker.hour = value / 100
                picker.minute = value % 100
            }
            is NumberPicker -> picker.value = value
        }
        // -1 is DialogInterface.BUTTON_POSITIVE.
        getButton(-1).performClick()
        idle()
    }
    /**
     * Both exact alarms and notifications must be allowed before the alarm or sleep timer will
     * start; alarmWidget shows the toggle staying off without them.
     */
    fun grant() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
    }
    fun recent(id: Long) = UserSelectedEntityQueries.addRecent(app, app.daoSession, RADIO, id)
    /**
     * Finds the first scheduled alarm whose PendingIntent targets receiver T, or null when there
     * is none.
     */
    inline fun <reified T> alarm() = alarmManager.scheduledAlarms.find { shadowOf(it.operation).savedIntent.component!!.className == T::class.java.name }
    /**
     * Null until the session has published a playback state.
     */
    fun state() = fragment.mediaBrowserConnection.mediaController!!.playbackState?.state
    /**
     * The first entry of the recents list is taken as the station heard last.
     */
    fun heard() = UserSelectedEntityQueries.getAllRecent(app.daoSession, listOf(RADIO))[0].objectId

    @Test
    fun buyProAndEqualizer() {
        assertEquals(app.versionName, pref("app_version")!!.summary)
        // The equalizer stays hidden until pro is bought, while buy_pro only opens the store
        // dialog.
        assertNull(pref("eq"))
        pref("buy_pro")!!.performClick()
        assertTrue("available" in "${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message}")
        app.billingModule.setPurchasedForTest("pro")
        idle()
        // buy_pro goes away without reopening, but the equalizer entry appears only once the
        // screen is rebuilt by open().
        assertNull(pref("buy_pro"))
        open()
        val equalizer = pref("eq") as ListPreference
        // "-1" is the first entry and turns the equalizer off, as the end of this test checks.
        assertEquals("-1", equalizer.entryValues[0])
        // A station must be playing so the media service has a player to attach the equalizer
        // effect to.
        MediaService2.play(activity, "radio:102")
        host.runStartedServices()
        equalizer.value = "1"
        // The broadcast is checked before idle(), since the service handles it only when the
        // looper runs.
        assertEquals("com.appgeneration.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED", shadowOf(app).broadcastIntents.last().action)
        idle()
        val effect = host.mediaService.equalizer!!
        assertTrue(effect.enabled && effect.currentPreset == 1.toShort())
        equalizer.value = "-1"
        idle()
        assertNull(host.mediaService.equalizer)
    }

    @Test
    fun clockBatteryNightMode() {
        pref("clock_mode")!!.performClick()
        assertTrue("changed_clock_mode enabled=true" in app.analyticsManager.events)
        val battery = pref("battery_restriction")!!
        assertEquals(app.getString(R.string.TRANS_PREF_BATTERY_SETTINGS_RESTRICTED), battery.summary)
        battery.performClick()
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        val config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
        config.setDefaultsAsync(mapOf("ENABLE_CLOCK_MODE" to false))
        // Defaults are set asynchronously, so the test polls for up to ten seconds; false fails
        // the test.
        assertTrue(host.waitFor { !config.getBoolean("ENABLE_CLOCK_MODE") })
        open()
        // The elvis makes this pass only when both the clock item and its whole misc category are
        // gone.
        assertNull(pref("clock_mode") ?: fragment.findPreference("misc_category"))
        (pref("night_mode") as ListPreference).value = "dark"
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun listsAndDialogs() {
        val country = pref("default_country") as ImageListPreference
        // Names and country codes are in the same order, so pick(1) selects the second pair,
        // Germany with DE.
        assertEquals("[Czechia, Germany, Poland][CZ, DE, PL]", "${country.entries.toList()}${country.entryValues.toList()}")
        dialog(country).pick(1)
        assertEquals("DE", country.value)
        for (key in listOf("alarm_radio", "sleep_timer_radio")) {
            (pref(key) as ExpandableListPreference).value = "999" // a radio no longer in the database
        }
        UserSelectedEntityQueries.addFavorite(app, app.daoSession, RADIO, 101)
        recent(202)
        idle()
        for (key in listOf("alarm_radio", "sleep_timer_radio")) {
            val radio = pref(key) as ExpandableListPreference
            // Entry values are 0 first, then the favourite 101 and the recent 202; the summary of
            // the unknown 999 shows the last-radio text.
            assertEquals("[0, 101, 202]" + app.getString(R.string.TRANS_PREF_ALARM_LAST_RADIO), "${radio.entryValues.toList()}${radio.summary}")
            // Index 2 is 202, the recent station.
            dialog(radio).pick(2)
            assertEquals("202 Rhein Radio", "${radio.value} ${radio.summary}")
        }
        val time = TimePreference(activity, null)
        val number = NumberPickerPreference(activity, null)
        // Keys are given the prefix so get("t") and get("n") can read what the dialogs save.
        time.key = "pref_key_t"
        number.key = "pref_key_n"
        fragment.preferenceScreen.run {
            addPreference(time)
            addPreference(number)
        }
        dialog(time).ok(705)
        dialog(number).ok(42)
        dialog(pref("support")).ok()
        // The time picker confirmed with 705 is stored as "07:05".
        assertEquals("07:05 42", "${get("t")} ${get("n")}")
        // Confirming the support dialog opens a SENDTO intent.
        assertEquals("android.intent.action.SENDTO", shadowOf(activity).nextStartedActivity.action)
        assertTrue(dialog(pref("terms")).isShowing)
    }

    @Test
    fun alarmWidget() {
        fragment = PreferencesFragment.newInstance(R.xml.preferences_alarm_only)
        // The alarm-only screen is added over the activity and replaces the field, so pref()
        // searches this screen from here on.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        val widget = pref("alarm_custom_widget") as com.tordato.countryradios.preference.alarm.AlarmPreference
        val binding = widget.binding
        val toggle = binding.alarmOnOff
        toggle.performClick()
        idle()
        // Without the permissions the toggle stays off and a fragment tagged ALARM_PERMISSIONS is
        // shown.
        assertTrue(!toggle.isChecked && fragment.childFragmentManager.findFragmentByTag("ALARM_PERMISSIONS") != null)
        grant()
        val day = LocalDate.now().plusDays(1)
        // dayOfWeek.value runs Monday 1 to Sunday 7, so % 7 gives Sunday 0; for a Thursday, 4 % 7
        // = 4 is the fifth child.
        binding.weekdays.getChildAt(day.dayOfWeek.value % 7).performClick() // en-US: Sunday first
        binding.alarmTime.performClick()
        idle()
        // Clicking the time opened the dialog, so it is fetched without a preference; 730 is
        // 07:30.
        dialog().ok(730)
        assertEquals("07:30 7:30 AM", "${get("alarm_time")} ${binding.alarmTime.text}")
        toggle.performClick()
        assertTrue(pref("alarm_radio")!!.isEnabled)
        // Tomorrow is the only day selected, so the alarm is due then at 07:30 local time, in
        // milliseconds.
        val triggerAt = day.atTime(7, 30).atZone(ZoneId.systemDefault()).toEpochSecond() * 1000
        recent(202)
        alarmManager.fireAlarm(alarm<AlarmReceiver>()!!)
        idle()
        host.runStartedServices()
        // After firing, playback runs the last heard station 202, and an AlarmReceiver alarm is
        // still scheduled at the same trigger time.
        assertEquals("$STATE_PLAYING 202 $triggerAt", "${state()} ${heard()} ${alarm<AlarmReceiver>()!!.triggerAtTime}")
        toggle.performClick()
        // Turning the alarm off disables the radio choice and cancels the alarm.
        assertFalse(pref("alarm_radio")!!.isEnabled || alarm<AlarmReceiver>() != null)
        widget.setAlarmEnabled(true)
        assertTrue(binding.alarmTime.isEnabled && binding.weekdays.getChildAt(0).isEnabled)
    }

    @Test
    fun sleepTimerWidget() {
        // Scrolling makes the list bind the widget's row; before that, findViewById on the list
        // finds nothing.
        fragment.scrollToPreference("pref_key_sleep_timer_custom_widget")
        idle()
        val btn = fragment.listView.findViewById<ToggleButton>(R.id.sleep_timer_start_stop)
        fragment.listView.findViewById<TextView>(R.id.sleep_timer_duration).performClick()
        idle()
        // 5 is in minutes: the sleep timer alarm below is due 300000 ms after its start.
        dialog().ok(5)
        grant()
        fun play() {
            btn.performClick()
            // Starting may take several passes of service starts before the session reports
            // playing, so up to 20 are run.
            repeat(20) { if (state() != STATE_PLAYING) host.runStartedServices() }
        }
        var crash: Throwable? = null
        // A crash on another thread would otherwise go unseen; the handler records it so the next
        // assertion can fail.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // A country with no top list, with no recent station, leaves nothing to play.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_default_country", "XX").commit()
        btn.performClick() // no last heard station and no top station
        // Waits two seconds, and passes only when no crash happened and nothing is playing.
        assertFalse(host.waitFor(Duration.ofSeconds(2)) { crash != null } || state() == STATE_PLAYING)
        Thread.setDefaultUncaughtExceptionHandler(null)
        btn.performClick()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_default_country", "PL").commit()
        play()
        // With no recent station the timer starts the top station of PL, 102.
        assertEquals(102L, heard()) // top station
        assertEquals(get("sleep_timer_started_timestamp") as Long + 300_000, alarm<SleepTimerReceiver>()!!.triggerAtTime)
        btn.performClick()
        // Stopping resets the start timestamp to 0 and cancels the timer alarm.
        assertEquals("0 null", "${get("sleep_timer_started_timestamp")} ${alarm<SleepTimerReceiver>()}")
        recent(202)
        play()
        assertEquals(202L, heard())
        // Time moves on by the five minutes before the alarm fires, so the timer is due when it is
        // handled.
        host.idle(Duration.ofMinutes(5))
        alarmManager.fireAlarm(alarm<SleepTimerReceiver>())
        idle()
        host.runStartedServices()
        assertTrue(state() == STATE_STOPPED && !btn.isChecked)
    }

    @Test
    fun nextAlarmTimeRules() {
        // At 08:00 the alarm time of 07:30 has already passed today.
        val now = LocalDateTime.of(2024, 1, 3, 8, 0) // Wednesday
        val time = LocalTime.of(7, 30)
        fun next(vararg days: String) = UserAlarmUseCase.nextAlarmTime(now, time, days.toSet())
        // Days are counted from Sunday as 1, so "5" is Thursday and "2" is Monday; Thursday is
        // next, one day on.
        assertEquals(now.plusDays(1).with(time), next("5", "2"))
        // "4" is Wednesday, today, but 07:30 has passed, so the alarm falls a week later.
        assertEquals(now.plusDays(7).with(time), next("4"))
        // No days selected gives no next alarm.
        assertNull(next())
    }
}

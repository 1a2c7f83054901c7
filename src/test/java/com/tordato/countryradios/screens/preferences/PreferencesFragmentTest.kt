package com.tordato.countryradios.screens.preferences

import android.support.v4.media.session.PlaybackStateCompat.*
import android.widget.*
import androidx.appcompat.app.*
import androidx.preference.*
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.preference.*
import com.appgeneration.ituner.utils.*
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity.MediaType.RADIO
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries as Q
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.host.AppHost
import com.tordato.radios.pl.R
import java.time.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class PreferencesFragmentTest {
  val h = AppHost()
  val app = MyApplication.instance
  val am = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
  lateinit var a: MainActivity
  lateinit var f: PreferencesFragment

  @Before fun start() { a = h.launch().get(); h.runStartedServices(); open() }
  @After fun stop() = h.stop()

  fun i() = h.idle()
  fun open() {
    for (t in listOf(R.id.tab_home, R.id.tab_preferences)) { a.binding.crBottombar.selectedItemId = t; i() }
    f = a.supportFragmentManager.fragments[0].childFragmentManager.fragments[0] as PreferencesFragment
  }
  fun q(k: String) = f.findPreference<Preference>("pref_key_$k")
  fun get(k: String) = PreferenceManager.getDefaultSharedPreferences(app).all["pref_key_$k"]
  fun d(p: Preference? = null) = p?.let { f.onDisplayPreferenceDialog(it); i() }.let { ShadowDialog.getLatestDialog() as AlertDialog }
  fun AlertDialog.pick(n: Int) = listView.performItemClick(null, n, 0).also { i() }
  // hhmm: a time
  fun AlertDialog.ok(v: Int = 0) {
    when (val w = findViewById<FrameLayout>(R.id.custom)?.getChildAt(0)) {
      is TimePicker -> { w.hour = v / 100; w.minute = v % 100 }
      is NumberPicker -> w.value = v
    }
    getButton(-1).performClick(); i()
  }
  fun grant() { ShadowAlarmManager.setCanScheduleExactAlarms(true); shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS") }
  fun recent(id: Long) = Q.addRecent(app, app.daoSession, RADIO, id)
  inline fun <reified T> alarm() = am.scheduledAlarms.find { shadowOf(it.operation).savedIntent.component!!.className == T::class.java.name }
  fun state() = f.mediaBrowserConnection.mediaController!!.playbackState?.state
  fun heard() = Q.getAllRecent(app.daoSession, listOf(RADIO))[0].objectId

  @Test fun buyProAndEqualizer() {
    assertEquals(app.versionName, q("app_version")!!.summary); assertNull(q("eq"))
    q("buy_pro")!!.performClick(); assertTrue("available" in "${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message}")
    app.billingModule.setPurchasedForTest("pro"); i()
    assertNull(q("buy_pro"))
    open()
    val eq = q("eq") as ListPreference
    assertEquals("-1", eq.entryValues[0])
    eq.value = "0"; assertEquals("com.appgeneration.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED", shadowOf(app).broadcastIntents.last().action)
  }

  @Test fun clockBatteryNightMode() {
    q("clock_mode")!!.performClick()
    assertTrue("changed_clock_mode enabled=true" in app.analyticsManager.events)
    val b = q("battery_restriction")!!
    assertEquals(app.getString(R.string.TRANS_PREF_BATTERY_SETTINGS_RESTRICTED), b.summary)
    b.performClick(); assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(a).nextStartedActivity.action)
    val rc = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
    rc.setDefaultsAsync(mapOf("ENABLE_CLOCK_MODE" to false))
    assertTrue(h.waitFor { !rc.getBoolean("ENABLE_CLOCK_MODE") })
    open(); assertNull(q("clock_mode") ?: f.findPreference("misc_category"))
    (q("night_mode") as ListPreference).value = "dark"
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
  }

  @Test fun listsAndDialogs() {
    val c = q("default_country") as ImageListPreference
    assertEquals("[Czechia, Germany, Poland][CZ, DE, PL]", "${c.entries.toList()}${c.entryValues.toList()}")
    d(c).pick(1); assertEquals("DE", c.value)
    Q.addFavorite(app, app.daoSession, RADIO, 101); recent(202); i()
    for (k in listOf("alarm_radio", "sleep_timer_radio")) {
      val r = q(k) as ExpandableListPreference
      assertEquals("[0, 101, 202]" + app.getString(R.string.TRANS_PREF_ALARM_LAST_RADIO), "${r.entryValues.toList()}${r.summary}")
      d(r).pick(2); assertEquals("202 Rhein Radio", "${r.value} ${r.summary}")
    }
    val t = TimePreference(a, null); val n = NumberPickerPreference(a, null)
    t.key = "pref_key_t"; n.key = "pref_key_n"; f.preferenceScreen.run { addPreference(t); addPreference(n) }
    d(t).ok(705); d(n).ok(42); d(q("support")).ok()
    assertEquals("07:05 42", "${get("t")} ${get("n")}")
    assertEquals("android.intent.action.SENDTO", shadowOf(a).nextStartedActivity.action)
    assertTrue(d(q("terms")).isShowing)
  }

  @Test fun alarmWidget() {
    f = PreferencesFragment.newInstance(R.xml.preferences_alarm_only)
    a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow(); i()
    val b = (q("alarm_custom_widget") as com.tordato.countryradios.preference.alarm.AlarmPreference).binding
    val on = b.alarmOnOff
    on.performClick(); i()
    assertTrue(!on.isChecked && f.childFragmentManager.findFragmentByTag("ALARM_PERMISSIONS") != null)
    grant()
    val day = LocalDate.now().plusDays(1)
    b.weekdays.getChildAt(day.dayOfWeek.value % 7).performClick() // en-US: Sunday first
    b.alarmTime.performClick(); i(); d().ok(730)
    assertEquals("07:30 7:30 AM", "${get("alarm_time")} ${b.alarmTime.text}")
    on.performClick(); assertTrue(q("alarm_radio")!!.isEnabled)
    val at = day.atTime(7, 30).atZone(ZoneId.systemDefault()).toEpochSecond() * 1000
    recent(202); am.fireAlarm(alarm<AlarmReceiver>()!!); i(); h.runStartedServices()
    assertEquals("$STATE_PLAYING 202 $at", "${state()} ${heard()} ${alarm<AlarmReceiver>()!!.triggerAtTime}")
    on.performClick(); assertFalse(q("alarm_radio")!!.isEnabled || alarm<AlarmReceiver>() != null)
  }

  @Test fun sleepTimerWidget() {
    f.scrollToPreference("pref_key_sleep_timer_custom_widget"); i()
    val btn = f.listView.findViewById<ToggleButton>(R.id.sleep_timer_start_stop)
    f.listView.findViewById<TextView>(R.id.sleep_timer_duration).performClick(); i(); d().ok(5)
    grant(); fun play() { btn.performClick(); repeat(20) { if (state() != STATE_PLAYING) h.runStartedServices() } }
    play()
    assertEquals(102L, heard()) // top station
    assertEquals(get("sleep_timer_started_timestamp") as Long + 300_000, alarm<SleepTimerReceiver>()!!.triggerAtTime)
    btn.performClick(); assertEquals("0 null", "${get("sleep_timer_started_timestamp")} ${alarm<SleepTimerReceiver>()}")
    recent(202); play()
    assertEquals(202L, heard())
    h.idle(Duration.ofMinutes(5)); am.fireAlarm(alarm<SleepTimerReceiver>()); i(); h.runStartedServices()
    assertTrue(state() == STATE_STOPPED && !btn.isChecked)
  }

  @Test fun nextAlarmTimeRules() {
    val now = LocalDateTime.of(2024, 1, 3, 8, 0) // Wednesday
    val t = LocalTime.of(7, 30)
    fun next(vararg d: String) = UserAlarmUseCase.nextAlarmTime(now, t, d.toSet())
    assertEquals(now.plusDays(1).with(t), next("5", "2"))
    assertEquals(now.plusDays(7).with(t), next("4"))
    assertNull(next())
  }
}

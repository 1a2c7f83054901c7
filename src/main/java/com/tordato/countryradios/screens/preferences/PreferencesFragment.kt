/*
 * Builds a settings screen from the XML resource id passed in the fragment arguments, then fills
 * and prunes it in onCreatePreferences. It removes items that don't apply to the free or paid
 * build or to the remote clock-mode flag, and fills the country, equalizer and radio pickers from
 * the database and the audio framework. Between onStart and onStop it listens to shared preference
 * changes, a user-selection broadcast and billing purchases, and reacts by refreshing widgets,
 * rescheduling the alarm or re-running setup. It also holds a media browser connection, so that
 * starting the sleep timer can begin playback through the session's transport controls.
 */
package com.tordato.countryradios.screens.preferences

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.audiofx.Equalizer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import androidx.annotation.UiThread
import androidx.annotation.XmlRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import androidx.preference.TwoStatePreference
import com.appgeneration.android.weak
import com.appgeneration.coreprovider.ads.notgdpr.PrivacyPolicy
import com.appgeneration.coreprovider.billing.BillingModule
import com.appgeneration.coreprovider.billing.model.AppSkuPrice
import com.appgeneration.coreprovider.consent.AdsConsent
import com.appgeneration.coreprovider.consent.listeners.PreloadConsentListener
import com.appgeneration.fullstory.FSWrapper
import com.appgeneration.fullstory.page.FSWrapperPage
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.analytics2.AnalyticsManager2
import com.appgeneration.ituner.application.AppSettingsManager
import com.appgeneration.ituner.billing.BillingUseCase
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.media.service2.connection.MyMediaBrowserConnection
import com.appgeneration.ituner.preference.ExpandableListPreference
import com.appgeneration.ituner.preference.ExpandableListPreferenceDialogFragmentCompat
import com.appgeneration.ituner.preference.ImageListPreference
import com.appgeneration.ituner.preference.ImageListPreferenceDialogFragmentCompat
import com.appgeneration.ituner.preference.NumberPickerPreference
import com.appgeneration.ituner.preference.NumberPickerPreferenceDialogFragmentCompat
import com.appgeneration.ituner.preference.SupportPreference
import com.appgeneration.ituner.preference.SupportPreferenceDialogFragmentCompat
import com.appgeneration.ituner.preference.TimePreference
import com.appgeneration.ituner.preference.TimePreferenceDialogFragmentCompat
import com.appgeneration.ituner.preference.WebViewPreference
import com.appgeneration.ituner.preference.WebViewPreferenceDialogFragmentCompat
import com.appgeneration.ituner.repositories.CountryContentRepository
import com.appgeneration.ituner.usecases.location.GetLastLocationAny
import com.appgeneration.ituner.usecases.playables.GetLastHeardStationUseCase
import com.appgeneration.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.appgeneration.ituner.utils.NightModeUtils
import com.appgeneration.ituner.utils.UserAlarmUseCase
import com.appgeneration.ituner.utils.UserSleepTimerUseCase
import com.appgeneration.mytuner.dataprovider.db.greendao.DaoSession
import com.appgeneration.mytuner.dataprovider.db.objects.Country
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.UserSelectable
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.appgeneration.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.preference.alarm.AlarmPreference
import com.tordato.countryradios.preference.alarm.AlarmTimeDialogFragment
import com.tordato.countryradios.preference.sleeptimer.SleepTimerDurationDialogFragment
import com.tordato.countryradios.preference.sleeptimer.SleepTimerPreference
import com.tordato.countryradios.preference.sleeptimer.SleepTimerPreferenceDialogFragment
import com.tordato.countryradios.repositories.battery.BatteryRestrictionsUtils
import com.tordato.countryradios.screens.permissions.RequestAlarmPermissionsDialog
import com.tordato.radios.pl.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Also registered as the shared preference change listener, but only between onStart and onStop.
 * That keeps onSharedPreferenceChanged from firing while the screen is stopped.
 */
class PreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onViewCreated. onStart, onStop and startSleepTimer all use it, so they rely on
     * the view having been created first.
     */
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    /**
     * Stays null for any XML resource other than the two mapped in onViewCreated. In that case
     * onResume and onPause skip page tracking.
     */
    var fsPage: FSWrapperPage? = null
    /**
     * Created on first access and reused afterwards; onSharedPreferenceChanged and
     * onPreferenceTreeClick use it.
     */
    val analyticsManager: AnalyticsManager2 by lazy { analyticsManagerInit() }
    /**
     * Created on first access. onStart always touches it. setupVersionPreference reaches it only
     * in the free build, because the isFree check comes first and short-circuits.
     */
    val billingModule: BillingModule by lazy { billingModuleInit() }

    /**
     * Read from the arguments on every access. requireArguments throws if the fragment was built
     * without arguments, so the fragment must come from newInstance; a missing key gives 0.
     */
    val preferencesXml: Int
        get() = requireArguments().getInt(ARG_PREFERENCES_RES, 0)

    /**
     * Added in onStart and removed in onStop, so purchases are only seen while the screen is
     * started.
     */
    val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(appSkuDetails: AppSkuPrice?, firstPurchase: Boolean) {
            // Refresh the purchase-dependent preferences on the main thread
            Handler(Looper.getMainLooper()).post {
                setupVersionPreference()
                setupEqualizerSetting()
            }
        }
    }

    /**
     * Registered through EventsHelper only between onStart and onStop. An intent with a null
     * action returns before any branch is matched.
     */
    val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action ?: return) {
                "com.appgeneration.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // Rebuilds the alarm and sleep-timer radio pickers so their favourites and
                    // recents sections match the stored user selections.
                    setupAllRadioPreferences()
                }
                "com.appgeneration.ui.events.ALARM_PERMISSIONS_SUCCESS" -> {
                }
            }
        }
    }

    /**
     * The XML must be added before any findPreference lookup, since every setup step searches the
     * tree it builds. setupClockMode runs before the empty check so that a misc category emptied
     * by removing the clock switch is removed too. setupVersionPreference and
     * setupEqualizerSetting run again inside setupAllPreferences. Items removed on the first pass
     * are no longer found, so the second pass skips them.
     */
    fun initPreferences() {
        addPreferencesFromResource(preferencesXml)

        setupVersionPreference()
        setupEqualizerSetting()
        setupClockMode()

        // Remove the misc category when it is empty
        val miscCategory = findPreference<PreferenceCategory>("misc_category")
        // An empty category is dropped so that no header with nothing under it is shown.
        if (miscCategory != null && miscCategory.preferenceCount == 0) {
            miscCategory.parent?.removePreference(miscCategory)
        }

        configureSummaryProviders()
        setupAllPreferences()
        setupBatteryRestrictionsSetting()
    }

    /**
     * Called by the framework during fragment creation, before the view exists. It therefore only
     * builds the preference tree and does not touch the media connection.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        initPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(R.color.v_best_color_background)

        // Fullstory
        fsPage = when (preferencesXml) {
            R.xml.preferences -> FSWrapper.page("Preferences")
            R.xml.preferences_alarm_only -> FSWrapper.page("Preferences Alarm")
            else -> null
        }

        // A new connection is made each time the view is created. It is only connected in onStart.
        mediaBrowserConnection =
                MyMediaBrowserConnection(requireContext(), MediaService2::class.java)
        // Passes the fragment as the WeakReference the listener expects, so the connection's
        // listeners don't keep the fragment alive.
        val mediaSessionListener = MediaSessionListener(weak)
        mediaBrowserConnection.setConnectionListener(mediaSessionListener)
        mediaBrowserConnection.addMediaControllerListener(mediaSessionListener)
    }

    override fun onStart() {
        super.onStart()

        // Connecting here and disconnecting in onStop keeps the media session bound only while the
        // screen is visible.
        mediaBrowserConnection.connect()
        EventsHelper.registerReceiver(
            requireContext(), eventsReceiver,
            "com.appgeneration.mytuner.events.USER_SELECTED_UPDATE",
            "com.appgeneration.ui.events.ALARM_PERMISSIONS_SUCCESS"
        )

        // Listen for billing updates
        billingModule.addPurchaseListener(purchaseListener)

        // The double bang throws if the preference manager has no shared preferences. Registration
        // is matched by the unregister call at the start of onStop.
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        // Unregistered before the connection and receivers are torn down, so no change callback
        // runs during the rest of onStop.
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)

        mediaBrowserConnection.disconnect()
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)

        // Remove billing listener
        billingModule.removePurchaseListener(purchaseListener)

        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        fsPage?.started()

        // Re-checks on every resume the state that can change while the screen is away: the stored
        // alarm flag, whether the sleep timer is running, and the battery restriction status. The
        // user may come back from the system battery settings opened in onPreferenceTreeClick.
        verifyUniqueAlarmWasDisabled()
        updateNewSleepTimerPreference(updateDuration = false, updatePlayPause = true)
        setupBatteryRestrictionsSetting()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    /**
     * addPreferencesFromResource sets the screen through this method, so icon space is cleared for
     * every screen that gets attached.
     */
    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        if (preferenceScreen != null) {
            hideAllPreferenceIcons(preferenceScreen)
        }
        super.setPreferenceScreen(preferenceScreen)
    }

    /**
     * Walks the tree depth first. Nested categories and screens are visited recursively, so every
     * leaf at any depth loses its reserved icon space.
     */
    fun hideAllPreferenceIcons(preferenceGroup: PreferenceGroup) {
        for (i in 0 until preferenceGroup.preferenceCount) {
            val preference = preferenceGroup.getPreference(i)
            preference.isIconSpaceReserved = false // If set to "true", it reserves space for the icon, even if it's null.

            if (preference is PreferenceGroup) {
                hideAllPreferenceIcons(preference)
            }
        }
    }

    /**
     * The listener can fire after the fragment is detached. getString and requireContext need an
     * attached fragment, so the method returns at once in that case.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (!isAdded) {
            return
        }

        val prefKeyAlarm = getString(R.string.pref_key_alarm)
        val prefKeyAlarmDays = getString(R.string.pref_key_alarm_days)
        val prefKeyAlarmTime = getString(R.string.pref_key_alarm_time)
        val prefKeyAlarmRadio = getString(R.string.pref_key_alarm_radio)

        val prefKeySleepTimerDuration = getString(R.string.pref_key_sleep_timer_duration)
        val prefKeySleepTimerStarted = getString(R.string.pref_key_sleep_timer_started_timestamp)

        // Each branch compares against a key string resolved from resources on every call. The
        // first matching branch wins, and any key not listed is ignored.
        when (key) {
            getString(R.string.pref_key_default_country) -> {
                // Nothing to update for the default country
            }

            prefKeySleepTimerDuration -> {
                updateNewSleepTimerPreference(updateDuration = true, updatePlayPause = false)
            }

            prefKeySleepTimerStarted -> {
                updateNewSleepTimerPreference(updateDuration = false, updatePlayPause = true)
            }

            // All four alarm keys reschedule through updateAlarm. Only the on/off key re-evaluates
            // the radio picker's enabled state, and only the time key refreshes the time widget.
            prefKeyAlarm, prefKeyAlarmDays, prefKeyAlarmTime, prefKeyAlarmRadio -> {
                if (key == prefKeyAlarm) {
                    updateAlarmSubPreferences()

                } else if (key == prefKeyAlarmTime) {
                    updateNewAlarmPreference(shouldUpdate = true)
                }

                updateAlarm()

                // track analytics alarm time
                if (key == prefKeyAlarm && sharedPreferences.getBoolean(key, false)) {
                    analyticsManager.usedAlarm()
                }
            }

            // An equalizer preset change is announced as a broadcast event rather than being
            // applied here.
            getString(R.string.pref_key_eq) -> EventsHelper.sendEvent(
                requireContext(),
                "com.appgeneration.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED"
            )
            // Night mode is re-applied at once from the stored value.
            getString(R.string.pref_key_night_mode) -> NightModeUtils.applyNightMode(requireContext())
        }
    }

    /**
     * The default handling in super still runs for every key, so switches still toggle and dialog
     * items still open.
     */
    @UiThread
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Items without a key are not handled here and report the click as unconsumed.
        val key = preference.key ?: return false
        when (key) {
            getString(R.string.pref_key_buy_pro) -> {
                // Nothing is started when the fragment has no activity.
                activity?.also { BillingUseCase.triggerAppPurchase(billingModule, it, "pro_upgrade") }
            }

            getString(R.string.pref_key_consent_sdk) -> {
                showConsentOrPrivacyTerms()
            }

            getString(R.string.pref_key_battery_restriction) -> {
                val context = requireContext()
                // Restriction is checked right after the settings screen is requested, so the
                // analytics event fires only if the app was still restricted at click time.
                BatteryRestrictionsUtils.showBatterySettings(context)
                val isRestricted = BatteryRestrictionsUtils.isBatteryRestricted(context)
                if (isRestricted) {
                    analyticsManager.clickedBatteryPreference()
                }
            }

            getString(R.string.pref_key_clock_mode) -> {
                // In androidx a two-state item toggles itself before the fragment's tree-click
                // callback runs, so isChecked is already the new value.
                analyticsManager.changedClockModeSetting((preference as TwoStatePreference).isChecked)
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Picks a dialog for each custom preference type. The sleep-timer duration picker is a
        // NumberPickerPreference, but it gets its own dialog, chosen by key.
        val preferenceDialogFragment: PreferenceDialogFragmentCompat? = when (preference) {
            is ExpandableListPreference -> {
                ExpandableListPreferenceDialogFragmentCompat.newInstance(
                    preference.key,
                    R.drawable.icon_stations_alternative_daynight
                )
            }
            is TimePreference -> {
                TimePreferenceDialogFragmentCompat.newInstance(preference.key)
            }
            is NumberPickerPreference -> {
                if (preference.key == getString(R.string.pref_key_sleep_timer_duration)) {
                    SleepTimerPreferenceDialogFragment.newInstance(preference.key)
                } else {
                    NumberPickerPreferenceDialogFragmentCompat.newInstance(preference.key)
                }
            }
            is ImageListPreference -> {
                ImageListPreferenceDialogFragmentCompat.newInstance(preference.key)
            }
            is SupportPreference -> {
                SupportPreferenceDialogFragmentCompat.newInstance(preference.key)
            }
            is WebViewPreference -> {
                WebViewPreferenceDialogFragmentCompat.newInstance(preference.key)
            }
            else -> null
        }

        // Unknown preference dialogs are handled by the parent
        if (preferenceDialogFragment != null) {
            // androidx preference dialogs find their preference through the target fragment, which
            // is why this fragment is set as target before showing. The same tag is used by the
            // alarm time and sleep duration dialogs.
            preferenceDialogFragment.setTargetFragment(this, 0)
            preferenceDialogFragment.show(parentFragmentManager, "preference.dialog")
        } else {
            // Built-in dialog types such as list or edit-text items fall back to the framework's
            // own dialogs.
            super.onDisplayPreferenceDialog(preference)
        }
    }

    /**
     * Each step looks up its own items and returns quietly if they are missing from the current
     * XML. That lets the alarm-only screen run the same list.
     */
    fun setupAllPreferences() {
        setupNewAlarmPreference()
        setupNewSleepTimerPreference()
        setupAllRadioPreferences()
        setupDefaultCountryPreference()
        setupVersionPreference()
        setupEqualizerSetting()
    }

    /**
     * Skipped when not added, since getString and findPreference need the attached fragment.
     */
    fun setupNewAlarmPreference() {
        if (!isAdded) return

        val prefKeyAlarm = getString(R.string.pref_key_alarm_custom_widget)
        val alarmCustomPreference = findPreference<AlarmPreference>(prefKeyAlarm)
        if (alarmCustomPreference == null) {
            return
        }

        // The listener's argument is handed straight to the time dialog, together with the
        // widget's current time, so the dialog opens on the stored value.
        alarmCustomPreference.setTimeClickListener {
            AlarmTimeDialogFragment.newInstance(it, alarmCustomPreference.getTime())
                .show(parentFragmentManager, "preference.dialog")
        }

        // The radio picker is only usable while the alarm is on. updateAlarmSubPreferences applies
        // the same rule later, on changes.
        val alarmModeEnabled = alarmCustomPreference.getAlarmEnabled()
        val alarmRadioPreference =
            findPreference<ExpandableListPreference>(getString(R.string.pref_key_alarm_radio))
        if (alarmRadioPreference != null) {
            alarmRadioPreference.isEnabled = alarmModeEnabled
        }
    }

    /**
     * Called after the alarm flag changes, either in onSharedPreferenceChanged or in
     * verifyUniqueAlarmWasDisabled. It does nothing if either the widget or the radio picker is
     * missing.
     */
    fun updateAlarmSubPreferences() {
        val prefKeyAlarm = getString(R.string.pref_key_alarm_custom_widget)
        val alarmRadioPrefKey = getString(R.string.pref_key_alarm_radio)

        val customPreference = findPreference<AlarmPreference>(prefKeyAlarm)
        if (customPreference == null) {
            return
        }

        // Sound preference
        val soundPreference = findPreference<Preference>(alarmRadioPrefKey)
        if (soundPreference == null) {
            return
        }
        soundPreference.isEnabled = customPreference.getAlarmEnabled()
    }

    /**
     * With shouldUpdate false nothing happens. The only caller passes true when the alarm time key
     * changes.
     */
    fun updateNewAlarmPreference(shouldUpdate: Boolean) {
        if (!shouldUpdate) return

        val prefKeyAlarm = getString(R.string.pref_key_alarm_custom_widget)
        val alarmCustomPreference = findPreference<AlarmPreference>(prefKeyAlarm)
        if (alarmCustomPreference == null) {
            return
        }
        alarmCustomPreference.updateTimeWidget()
    }

    /**
     * With both flags false only the lookup runs. The duration flag is set for duration changes,
     * and the play/pause flag for start-time changes and on resume.
     */
    fun updateNewSleepTimerPreference(updateDuration: Boolean = false, updatePlayPause: Boolean = false) {
        val prefKeySleepTimer = getString(R.string.pref_key_sleep_timer_custom_widget)
        val sleepTimerCustomPreference = findPreference<SleepTimerPreference>(prefKeySleepTimer)
        if (sleepTimerCustomPreference == null) return

        if (updateDuration) {
            sleepTimerCustomPreference.updateDurationWidget()
        }

        if (updatePlayPause) {
            sleepTimerCustomPreference.updatePlayPauseWidget()
        }
    }

    /**
     * Both summary providers map value "0" to the last-radio text. Any other value is parsed as a
     * radio id and looked up by name. For example, "0" shows the last-radio text; "123" shows
     * radio 123's name, or the same last-radio text when no such radio exists.
     */
    fun configureSummaryProviders() {
        // Sleep timer
        val sleepTimerRadioPreference =
            findPreference<ExpandableListPreference>(getString(R.string.pref_key_sleep_timer_radio))
        if (sleepTimerRadioPreference != null) {
            sleepTimerRadioPreference.summaryProvider = Preference.SummaryProvider<ExpandableListPreference> { preference ->
                    when (val radioId = preference.value) {
                        "0" -> getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                        else -> {
                            var title: String? =
                                Radio.get(MyApplication.instance.daoSession, radioId.toString().toLong())?.name
                            if (title == null) {
                                title = getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                            }
                            title
                        }
                    }
                }
        }

        // Alarm
        val alarmRadioPreference =
            findPreference<ExpandableListPreference>(getString(R.string.pref_key_alarm_radio))
        if (alarmRadioPreference != null) {
            alarmRadioPreference.summaryProvider =
                Preference.SummaryProvider<ExpandableListPreference> { preference ->
                    when (val radioId = preference.value) {
                        "0" -> getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                        else -> {
                            var title: String? =
                                Radio.get(MyApplication.instance.daoSession, radioId.toString().toLong())?.name
                            if (title == null) {
                                title = getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                            }
                            title
                        }
                    }
                }
        }
    }

    /**
     * Builds three index-aligned arrays, so entry i's title, country code and flag URL all
     * describe the same country. If the query returns null, the XML's own entries stay in place.
     */
    fun setupDefaultCountryPreference() {
        if (!isAdded) {
            return
        }

        val countriesPreference =
            findPreference<ImageListPreference>(resources.getString(R.string.pref_key_default_country))
        ?: return

        val countries = Country.getAll(MyApplication.instance.daoSession) ?: return
        val titles = arrayOfNulls<CharSequence>(countries.size)
        val ids = arrayOfNulls<CharSequence>(countries.size)
        val imagesUrl = arrayOfNulls<CharSequence>(countries.size)
        for (i in countries.indices) {
            titles[i] = countries[i].name
            ids[i] = countries[i].code
            imagesUrl[i] = countries[i].localFlagUrl
        }
        countriesPreference.entries = titles
        countriesPreference.entryValues = ids
        countriesPreference.entryImages = imagesUrl
    }

    /**
     * The favourites and recents queries run once and are shared by both pickers. Nothing is
     * queried when neither picker exists on this screen.
     */
    fun setupAllRadioPreferences() {
        if (!isAdded) {
            return
        }

        val alarmRadioPreference =
            findPreference<ExpandableListPreference>(resources.getString(R.string.pref_key_alarm_radio))
        val sleepTimerRadioPreference =
            findPreference<ExpandableListPreference>(resources.getString(R.string.pref_key_sleep_timer_radio))
        if (alarmRadioPreference == null && sleepTimerRadioPreference == null) {
            return
        }

        val daoSession: DaoSession = MyApplication.instance.daoSession
        val mediaTypes = listOf(UserSelectedEntity.MediaType.RADIO)

        val favorites = UserSelectedEntityQueries.getAllFavorites(daoSession, mediaTypes)
        val recents = UserSelectedEntityQueries.getAllRecent(daoSession, mediaTypes)

        if (alarmRadioPreference != null) {
            setupAlarmRadio(alarmRadioPreference, daoSession, favorites, recents)
        }

        if (sleepTimerRadioPreference != null) {
            setupSleepTimerRadio(sleepTimerRadioPreference, daoSession, favorites, recents)
        }
    }

    /**
     * Entry order is: the currently selected radio (if any), the last-played option with value
     * "0", then the favourites and then the recents. For example, with value 42, 2 favourites and
     * 3 recents, 7 slots are allocated. If radio 42 exists, all 7 are filled; if not, the
     * last-played option takes slot 0, 6 are filled, and copyOf(6) trims the unused trailing slot.
     */
    fun setupAlarmRadio(
        alarmRadioPreference: ExpandableListPreference,
        daoSession: DaoSession,
        favorites: List<UserSelectedEntity>,
        recents: List<UserSelectedEntity>
    ) {
        val selectedValue = alarmRadioPreference.value.toString().toInt()
        val lengthWithoutLastRadio = favorites.size + recents.size
        // One extra slot for the last-played option, plus one more for the selected radio only
        // when a non-zero value is stored.
        val length = lengthWithoutLastRadio + if (selectedValue == 0) 1 else 2
        val radiosTitles = arrayOfNulls<CharSequence>(length)
        val radiosIds = arrayOfNulls<CharSequence>(length)
        val imagesUrl = arrayOfNulls<CharSequence>(length)
        val headlines = arrayOfNulls<CharSequence>(length)
        var lastIndex = 0

        // Selected radio
        if (selectedValue != 0) {
            val selectedRadio: Radio? = Radio.get(daoSession, selectedValue.toLong())
            if (selectedRadio != null) {
                radiosTitles[0] = selectedRadio.title
                radiosIds[0] = selectedRadio.id.toString()
                imagesUrl[0] = selectedRadio.imageURL
                // Empty group labels keep the top rows out of the favourites and recents sections.
                headlines[0] = ""
                lastIndex = 1
            }
        }

        // Default / Last played radio
        radiosTitles[lastIndex] = getString(R.string.TRANS_PREF_ALARM_SELECT_LAST_RADIO)
        radiosIds[lastIndex] = "0"
        imagesUrl[lastIndex] = ""
        headlines[lastIndex] = ""
        lastIndex++

        // Favs
        var headline: String = getString(R.string.TRANS_HOME_HEADER_FAVORITES)
        for (fav in favorites) {
            val favorite: UserSelectable = fav.selectable
            radiosTitles[lastIndex] = favorite.title
            radiosIds[lastIndex] = favorite.objectId.toString()
            imagesUrl[lastIndex] = favorite.imageURL
            headlines[lastIndex] = headline
            lastIndex++
        }

        // Recents
        headline = getString(R.string.TRANS_HOME_HEADER_RECENTS)
        for (entity in recents) {
            val recent: UserSelectable = entity.selectable
            radiosTitles[lastIndex] = recent.title
            radiosIds[lastIndex] = recent.objectId.toString()
            imagesUrl[lastIndex] = recent.imageURL
            headlines[lastIndex] = headline
            lastIndex++
        }

        // Trimming to lastIndex drops the slot that stays null when the selected radio can't be
        // loaded. The four arrays always get the same length.
        alarmRadioPreference.entries = radiosTitles.copyOf(lastIndex)
        alarmRadioPreference.entryValues = radiosIds.copyOf(lastIndex)
        alarmRadioPreference.entryImages = imagesUrl.copyOf(lastIndex)
        alarmRadioPreference.entryGroups = headlines.copyOf(lastIndex)
    }

    /**
     * Fills the sleep-timer picker with the same layout and sizing rules as setupAlarmRadio:
     * selected radio, last-played option "0", favourites, then recents. Only the target preference
     * differs.
     */
    fun setupSleepTimerRadio(
        sleepTimerRadioPreference: ExpandableListPreference,
        daoSession: DaoSession,
        favorites: List<UserSelectedEntity>,
        recents: List<UserSelectedEntity>
    ) {
        val selectedValue = sleepTimerRadioPreference.value.toString().toInt()
        val lengthWithoutLastRadio = favorites.size + recents.size
        val length = lengthWithoutLastRadio + if (selectedValue == 0) 1 else 2
        val radiosTitles = arrayOfNulls<CharSequence>(length)
        val radiosIds = arrayOfNulls<CharSequence>(length)
        val imagesUrl = arrayOfNulls<CharSequence>(length)
        val headlines = arrayOfNulls<CharSequence>(length)
        var lastIndex = 0

        // Selected radio
        if (selectedValue != 0) {
            val selectedRadio: Radio? =
                Radio.get(daoSession, selectedValue.toLong())
            if (selectedRadio != null) {
                radiosTitles[0] = selectedRadio.title
                radiosIds[0] = selectedRadio.id.toString()
                imagesUrl[0] = selectedRadio.imageURL

                headlines[0] = ""
                lastIndex = 1
            }
        }

        // Default / Last played radio
        radiosTitles[lastIndex] = getString(R.string.TRANS_PREF_ALARM_SELECT_LAST_RADIO)
        radiosIds[lastIndex] = "0"
        imagesUrl[lastIndex] = ""
        headlines[lastIndex] = ""
        lastIndex++

        // Favs
        var headline: String = getString(R.string.TRANS_HOME_HEADER_FAVORITES)
        for (fav in favorites) {
            val favorite = fav.selectable
            radiosTitles[lastIndex] = favorite.title
            radiosIds[lastIndex] = favorite.objectId.toString()
            imagesUrl[lastIndex] = favorite.imageURL
            headlines[lastIndex] = headline
            lastIndex++
        }

        // Recents
        headline = getString(R.string.TRANS_HOME_HEADER_RECENTS)
        for (entity in recents) {
            val recent = entity.selectable
            radiosTitles[lastIndex] = recent.title
            radiosIds[lastIndex] = recent.objectId.toString()
            imagesUrl[lastIndex] = recent.imageURL
            headlines[lastIndex] = headline
            lastIndex++
        }

        sleepTimerRadioPreference.entries = radiosTitles.copyOf(lastIndex)
        sleepTimerRadioPreference.entryValues = radiosIds.copyOf(lastIndex)
        sleepTimerRadioPreference.entryImages = imagesUrl.copyOf(lastIndex)
        sleepTimerRadioPreference.entryGroups = headlines.copyOf(lastIndex)
    }

    /**
     * Reconciles the widget with the stored alarm flag in one direction only. A widget showing on
     * while the flag is off is switched off; a flag that is on never switches the widget on here.
     */
    fun verifyUniqueAlarmWasDisabled() {
        val alarmData =
            PreferencesHelpers.getBooleanSetting(
                requireActivity().application,
                R.string.pref_key_alarm,
                false
            )

        val alarmCustomPreference =
            findPreference<AlarmPreference>(getString(R.string.pref_key_alarm_custom_widget))
        if (alarmCustomPreference == null) {
            return
        }

        if (alarmCustomPreference.getAlarmEnabled() && !alarmData) {
            // The stored setting is off, so turn the widget off too
            alarmCustomPreference.setAlarmEnabled(false)
            // Also, update the preferences that depend on the alarm
            updateAlarmSubPreferences()
        }
    }

    /**
     * Sets the version summary and drops the buy-pro item unless the build is free and billing is
     * initialized. Once removed, the item is no longer found on later runs, so it stays removed
     * even if billing initializes afterwards.
     */
    fun setupVersionPreference() {
        // App version
        if (!isAdded) {
            return
        }
        val key = resources.getString(R.string.pref_key_app_version)

        val versionPreference = findPreference<Preference>(key)
        if (versionPreference != null) {
            versionPreference.summary = MyApplication.instance.versionName
        }

        val buyProPreference = findPreference<Preference>(resources.getString(R.string.pref_key_buy_pro))
        if (buyProPreference != null) {
            // Only for the free version
            if (!AppSettingsManager.isFree() || !billingModule.isInitialized()) {
                buyProPreference.parent?.removePreference(buyProPreference)
            }
        }
    }

    /**
     * The double bang throws if the alarm widget is not on the current screen. Only the alarm-key
     * branch of the change listener calls this method.
     */
    fun updateAlarm() {
        val context = requireContext()
        val alarmPreference = findPreference<AlarmPreference>(getString(R.string.pref_key_alarm_custom_widget))!!
        // An alarm turned on without the needed permissions is switched back off and the
        // permission dialog is shown; nothing is scheduled in that case. In every other case
        // scheduleAlarm runs, including when the alarm is off.
        if (alarmPreference.getAlarmEnabled() && !UserAlarmUseCase.hasAlarmAndNotificationPermissions(context)) {
            alarmPreference.setAlarmEnabled(false)
            showAlarmPermissionScreen()
        } else {
            UserAlarmUseCase.scheduleAlarm(context)
        }
    }

    /**
     * Connects the widget's duration, start and stop callbacks to the dialog, to the
     * playback-and-timer start, and to the timer cancellation.
     */
    fun setupNewSleepTimerPreference() {
        if (!isAdded) {
            return
        }

        val prefKey = getString(R.string.pref_key_sleep_timer_custom_widget)
        val sleepTimerPreference = findPreference<SleepTimerPreference>(prefKey)
        if (sleepTimerPreference == null) return

        sleepTimerPreference.setPropertyClickListener(object : SleepTimerPreference.PropertyClicked {
            override fun onDurationClicked(prefKey: String, duration: Int) {
                SleepTimerDurationDialogFragment.newInstance(prefKey, duration)
                    .show(parentFragmentManager, "preference.dialog")
            }

            override fun onTimerStarted(startedTimestamp: Long, duration: Long) {
                // Only the duration is used; the start timestamp from the callback is not passed
                // on.
                startSleepTimer(sleepTimerPreference, duration)
            }

            override fun onTimerStopped() {
                val context = requireContext()
                val sharedPreferences = preferenceManager.sharedPreferences!!
                UserSleepTimerUseCase.cancelSleepTimer(context, sharedPreferences)
            }
        })
    }

    fun setupEqualizerSetting() {
        if (!isAdded) {
            return
        }
        // Looked up before the branch so the free build can remove it and the paid build can fill
        // it.
        val eqPreference: Preference? = findPreference(getString(R.string.pref_key_eq))
        if (AppSettingsManager.isFree()) {
            // Remove the preference
            val categoryPreference = findPreference<PreferenceCategory>(getString(R.string.pref_cat_key_start_settings))
            if (eqPreference != null && categoryPreference != null) {
                // Removal needs both the item and its category; if either is missing, the item
                // stays.
                categoryPreference.removePreference(eqPreference)
            }
        } else {
            // Create an equalizer to read its presets
            val equalizer = Equalizer(0, 1)
            val numberOfPresets = equalizer.numberOfPresets //get number of presets
            val entries = arrayOfNulls<CharSequence>(numberOfPresets + 1)
            val entryValues = arrayOfNulls<CharSequence>(numberOfPresets + 1)

            // Off
            entries[0] = getString(R.string.TRANS_EQUALIZER_OFF)
            // The off option uses id "-1", so it can never clash with a preset index. For example,
            // 3 presets give 4 entries: "-1", "0", "1", "2".
            entryValues[0] = "-1" // Special id

            // Presets
            for (i in 0 until numberOfPresets) {
                entries[i + 1] = equalizer.getPresetName(i.toShort())
                entryValues[i + 1] = i.toString()
            }

            // Entries are only applied when the item is a list preference; otherwise the arrays
            // are discarded.
            if (eqPreference is ListPreference) {
                eqPreference.entries = entries
                eqPreference.entryValues = entryValues
            }
            equalizer.setEnabled(false)
            equalizer.release()
        }
    }

    fun setupClockMode() {
        val clockModePreference =
            findPreference<SwitchPreference>(getString(R.string.pref_key_clock_mode)) ?: return

        // The remote UI config decides whether the clock switch stays. It is removed from the misc
        // category, which initPreferences later drops if that leaves it empty.
        if (!CountryRadiosApplication.instance.uiRemoteConfig.enableClockMode) {
            val categoryPreference = findPreference<PreferenceCategory>("misc_category")
            if (categoryPreference != null) {
                categoryPreference.removePreference(clockModePreference)
            }
        }
    }

    /**
     * Runs at creation and again on every resume, so the summary follows changes the user makes in
     * system settings.
     */
    fun setupBatteryRestrictionsSetting() {
        val batterySettingsPreference = findPreference<Preference>(getString(R.string.pref_key_battery_restriction))
            ?: return

        val context = requireContext()
        val isRestricted = BatteryRestrictionsUtils.isBatteryRestricted(context)
        batterySettingsPreference.setSummary(
            if (isRestricted) R.string.TRANS_PREF_BATTERY_SETTINGS_RESTRICTED else R.string.TRANS_PREF_BATTERY_SETTINGS_NOT_RESTRICTED
        )
    }

    /**
     * The paid build goes straight to the privacy policy. The free build waits for the consent
     * preload result and shows either the consent screen or the policy, depending on whether
     * consent is required.
     */
    fun showConsentOrPrivacyTerms() {
        val activity = activity ?: return

        if (AppSettingsManager.isPaid()) {
            PrivacyPolicy.showScreen(activity)
            return
        }

        val adsConsent = MyApplication.instance.adsConsent
        adsConsent.observePreload(object : PreloadConsentListener {

            // The captured activity is used as is when the callback arrives.
            override fun onRequestFinished(consentRequired: Boolean, insideConsentRegion: Boolean, isConsentObtained: Boolean) {
                if (consentRequired) {
                    showConsentScreen(activity, insideConsentRegion, adsConsent)

                } else {
                    PrivacyPolicy.showScreen(activity)
                }
            }
        })
    }

    /**
     * The paid check is repeated here, so a paid build shows no consent screen even on this path.
     */
    fun showConsentScreen(activity: FragmentActivity, insideConsentRegion: Boolean, consent: AdsConsent) {
        if (AppSettingsManager.isPaid()) {
            return
        }

        activity.lifecycleScope.launch {
            // withResumed suspends until the fragment is at least resumed and then runs the block.
            // The popup is therefore never shown over a paused or stopped screen, and it is
            // dropped if the fragment's lifecycle is destroyed first.
            this@PreferencesFragment.withResumed {
                if (insideConsentRegion) {
                    consent.loadAndShowConsentPopup(activity, isContinued = true)
                } else {
                    consent.showNotGdprConsentScreen(activity)
                }
            }
        }
    }

    /**
     * Without alarm and notification permissions, the widget's timer is turned off, the permission
     * dialog is shown, and neither playback nor the timer starts.
     */
    fun startSleepTimer(sleepTimerPreference: SleepTimerPreference, duration: Long) {
        val context = requireContext()
        if (!UserAlarmUseCase.hasAlarmAndNotificationPermissions(context)) {
            sleepTimerPreference.setTimerEnabled(false) // Cancel the timer
            showAlarmPermissionScreen()
            return
        }

        // Start playing the last heard station (or the most popular if it can't be loaded)
        mediaBrowserConnection.mediaController?.let { mediaController ->
            GlobalScope.launch(Dispatchers.IO) {
                val lastHeardRadio: Radio? = GetLastHeardStationUseCase()
                // If there is no last heard station, the first remote top station is played
                // instead, and nothing when there is none. Both lookups run on the IO dispatcher.
                val radio = lastHeardRadio ?: getTopStation() ?: return@launch
                val mediaId = radio.mediaID
                mediaController.transportControls.playFromMediaId(mediaId, null)
            }
        }

        // Start the sleep timer
        val sharedPreferences = preferenceManager.sharedPreferences!!
        // The timer start is written through the same shared preferences this fragment listens to,
        // so the change listener then refreshes the widget.
        UserSleepTimerUseCase.startSleepTimer(context, sharedPreferences, duration)
    }

    /**
     * Builds a fresh use case and repository on every call. It is only called from the IO
     * coroutine in startSleepTimer.
     */
    suspend fun getTopStation(): Radio? {
        val topStationsUseCase = GetRemoteTopStationsUseCase(
            MyApplication.instance.homeTabsRepository,
            countryContentRepository = CountryContentRepository(
                getLastLocationUseCase = GetLastLocationAny,
            ),
        )
        // Only one station is requested, and the cast assumes it is a Radio; none gives null.
        return topStationsUseCase(limit = 1).firstOrNull() as Radio?
    }

    fun showAlarmPermissionScreen() {
        // Showing a dialog after the state is saved would throw when its transaction commits, so
        // the dialog is simply skipped then.
        if (childFragmentManager.isStateSaved) return
        RequestAlarmPermissionsDialog().show(childFragmentManager, "ALARM_PERMISSIONS")
    }

    /**
     * Holds the fragment through a WeakReference, so a live media connection does not keep a
     * destroyed fragment in memory.
     */
    class MediaSessionListener(
        val owner: WeakReference<PreferencesFragment>
    ) : MyMediaBrowserConnection.ConnectionListener, MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {}
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {}
        override fun onConnected(controller: MediaControllerCompat) {
            owner.get()?.let { fragment ->
            }
        }

        override fun onDisconnected() {
            owner.get()?.let { fragment ->
            }
        }
    }

    companion object {
        private const val ARG_PREFERENCES_RES = "ARG_PREFERENCES_RES"

        /**
         * This is the only way shown here to set the argument that preferencesXml reads.
         */
        fun newInstance(@XmlRes preferencesRes: Int): PreferencesFragment {
            val fragment = PreferencesFragment()
            val args = Bundle()
            args.putInt(ARG_PREFERENCES_RES, preferencesRes)
            fragment.arguments = args
            return fragment
        }
    }
}

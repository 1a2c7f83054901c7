/*
 * Hosts the app's main screen. It builds the bottom navigation bar from remote config and binds it
 * to the navigation controller, keeps a media browser connection open between onStart and onStop,
 * and routes links, push-notification extras and survey URIs to tabs, screens or playback. It also
 * decides when to show the consent, ads GDPR, rater and location popups. Deep link lookups go
 * through the view model's one-shot LiveData observers and are played once both the radio info and
 * the media controller are ready, whichever comes first. onCreate must build the bottom menu
 * before configuring navigation, because the graph's start destination is read from the menu's
 * first item.
 */
package com.tordato.countryradios.screens.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupWithNavController
import com.appgeneration.android.getWeak
import com.appgeneration.coreprovider.ads.banners.getAdaptiveBannerSize
import com.appgeneration.coreprovider.ads.notgdpr.PrivacyPolicy
import com.appgeneration.coreprovider.consent.AdsConsent
import com.appgeneration.coreprovider.consent.listeners.PreloadConsentListener
import com.appgeneration.coreprovider.preferences.AdPreferencesUseCase
import com.appgeneration.fullstory.FSWrapper
import com.appgeneration.gamesapi.model.GameBottomMenuType
import com.appgeneration.gamesapi.repository.GamesRepository2
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.ad.AdManager
import com.appgeneration.ituner.analytics2.AnalyticsManager2
import com.appgeneration.ituner.application.AppSettingsManager
import com.appgeneration.ituner.billing.BillingUseCase
import com.appgeneration.ituner.data.APISyncService
import com.appgeneration.ituner.location.MytunerLocationManager
import com.appgeneration.ituner.media.service2.MediaService2
import com.appgeneration.ituner.media.service2.connection.MyMediaBrowserConnection
import com.appgeneration.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.appgeneration.mytuner.dataprovider.db.objects.Playable
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.CrNavGraphMainDirections
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrActivityMainAlternativeBinding
import com.tordato.countryradios.notifications.recentcontent.RecentContentAlarmScheduler
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.parsers.messaging.RemoteNotificationParser
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation
import com.tordato.countryradios.remoteconfig.nearme.shouldRequestLocationPermission
import com.tordato.countryradios.remoteconfig.nearme.toAnalytics
import com.tordato.countryradios.screens.common.tooltips.TooltipUtils
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningDialog
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import com.tordato.countryradios.screens.survey.RemoteSurveyDialog
import com.tordato.countryradios.usecases.OpenSignalUseCases
import com.tordato.insightcore.InsightCoreWrapper
import com.tordato.radios.pl.R
import com.tordato.speedchecker.wrapper.SpeedCheckerWrapper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : AppCompatActivity(), DataCollectionWarningDialog.Listener {

    /**
     * Scoped to this activity; its userActions, deepLinkPlayRadio and podcastInfo LiveData carry
     * clicks and deep link lookups back here.
     */
    val viewModel: MainActivityViewModel by viewModels()
    lateinit var binding: CrActivityMainAlternativeBinding
    private val rxDisposable = CompositeDisposable()

    /**
     * Created in onCreate, connected in onStart and disconnected in onStop, so
     * connection.mediaController can be null outside that window or before the browser finishes
     * connecting; every caller null-checks it.
     */
    private lateinit var connection: MyMediaBrowserConnection
    /**
     * Limits the location permission request to once per activity instance, even though onStart
     * and the playback event both ask for it again.
     */
    private var requestedLocationBefore: Boolean = false

    /**
     * Resolved lazily so the application singleton is only read on the first bottom-menu click.
     */
    private val gamesRepository: GamesRepository2 by lazy { MyApplication.instance.gamesRepository }
    private val uiRemoteConfig by lazy { CountryRadiosUIRemoteConfig() }

    private lateinit var analytics: AnalyticsManager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = CrActivityMainAlternativeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Tablets and Android TV follow the sensor in all orientations; phones stay locked to
        // portrait.
        requestedOrientation =
            if (MyApplication.instance.isTablet || MyApplication.instance.isAndroidTV)
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A "survey" URI in the launch intent opens the survey dialog straight away.
        checkFirebaseSurvey(intent)
        // Must run after binding is set, since it writes to the banner container.
        calculateBannerHeight()
        // Observers are registered before the bottom menu exists; ClickedItem and ClickedSearchBar
        // only fire on later user input.
        observeViewModel()
        // Assigned before initBottomMenu and reportAnalyticsListingType, which both use analytics.
        analytics = MyApplication.instance.analyticsManager
        startUpdateService()
        // Order matters: configureNavigationController reads menu item 0 as the start destination,
        // so the menu has to be inflated and possibly reordered first.
        initBottomMenu()
        configureNavigationController()

        // Listeners are attached here, but the connection only opens in onStart.
        // MainActivityConnectionListener.onConnected is one of the two places a pending deep-link
        // radio gets played.
        this.connection = MyMediaBrowserConnection(this, MediaService2::class.java)
        connection.setConnectionListener(listener = MainActivityConnectionListener())
        connection.addMediaControllerListener(listener = MainActivityDataListener(getWeak()))

        reportAnalyticsListingType()
        AdManager.onCreate(this)
        // Handles the link or push payload that launched the activity; onNewIntent sends later
        // intents through the same path.
        verifyUserNavigation(intent)
        RecentContentAlarmScheduler.scheduleSuggestedNotification(application)
        observeAdsGdprForm()
        SpeedCheckerWrapper.init(this)

        maskFullStoryElements()
    }

    @Suppress("ReturnCount")
    internal suspend fun showConsentPopup() {
        if (AppSettingsManager.isPaid()) {
            return
        }
        // withResumed suspends until the lifecycle is at least RESUMED, so a playback event that
        // arrives while the activity is in the background waits instead of showing the popup over
        // another screen.
        withResumed { MyApplication.instance.adsConsent.loadAndShowConsentPopup(this@MainActivity, false) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        verifyUserNavigation(intent)
        checkFirebaseSurvey(intent)
    }

    private fun observeAdsGdprForm() {
        val firstLaunch = AdPreferencesUseCase(applicationContext).firstLaunchTimestamp
        // A stored first-launch timestamp of -1 makes the whole check return early.
        if (firstLaunch == -1L) return

        val currentTimeMillis = System.currentTimeMillis()
        // Elapsed time in whole minutes. Example: first launch 5,400,000 ms ago gives 5400000 /
        // 60000 = 90 minutes.
        val timeSinceFirstLaunch = (currentTimeMillis - firstLaunch) / (60 * 1000) // in min

        val configuration = uiRemoteConfig.cmpConfiguration
        // With the 90-minute example and a configured threshold of 120, this returns and no
        // preload listener is registered on this launch.
        if (timeSinceFirstLaunch < configuration.timeSinceFirstLaunchMinutes) return

        MyApplication.instance.adsConsent.apply {
            observePreload(object : PreloadConsentListener {
                override fun onRequestFinished(
                    success: Boolean,
                    gdprShown: Boolean,
                    rgpdShown: Boolean
                ) {
                    // A failed consent request is dropped without calling handleAdsGdprFormResult.
                    if (!success) {
                        return
                    }

                    // The callback may arrive after the activity is gone; lifecycleScope cancels
                    // the launched work on destroy. currentTimeMillis is the time this check ran,
                    // not when the callback fired.
                    lifecycleScope.launch {
                        handleAdsGdprFormResult(
                            shouldShowAdsGdpr = rgpdShown,
                            activity = this@MainActivity,
                            optionalAdsConsentRequested = gdprShown,
                            adsConsent = this@apply,
                            appOpenTimestamp = currentTimeMillis,
                            remoteConfiguration = configuration,
                        )
                    }
                }
            })
        }
    }

    /**
     * Registers CmpDialogFinishedListener on the given AdsConsent with this activity; nothing
     * shown here removes it.
     */
    internal fun observeCmpDialogFinished(consent: AdsConsent) {
        consent.addConsentListener(
            CmpDialogFinishedListener(
                adsConsent = consent,
                activity = this,
            )
        )
    }

    internal fun checkShowLocationPopup(location: NearMePopupLocation) {
        // Once a request has been made, later calls from onStart or the playback event do nothing
        // for the rest of this instance.
        if (requestedLocationBefore) return
        val showRemoteLocationPopup = uiRemoteConfig.showNearMePermission()
        // The remote config and the app usage tracker decide whether this popup location
        // qualifies; the flag is only set when a request actually goes out.
        if (showRemoteLocationPopup.shouldRequestLocationPermission(
                location = location,
                appUsageTrackerModule = CountryRadiosApplication.instance.appUsageTrackerModule
            )
        ) {
            requestedLocationBefore = true
            // The result comes back through onRequestPermissionsResult under this request code.
            MytunerLocationManager.triggerLocationUpdate(this, REQUEST_CODE_LOCATION_PERMISSION)
        }
    }

    private fun reportAnalyticsListingType() {
        // LIST reports false and GRID reports true; any other listing type reports nothing.
        when (GetListingTypeUseCase.invoke(application)) {
            ListingType.LIST -> analytics.setCurrentListingType(false)
            ListingType.GRID -> analytics.setCurrentListingType(true)
            else -> {}
        }
    }

    private fun verifyUserNavigation(intent: Intent?) {
        val uri = intent?.data
        val extras = intent?.extras
        val action: AppProxyAction?
        val source: String

        // A URI wins over extras: an intent that has both is parsed only as a link.
        if (uri != null) {
            action = AppLinksParser.parse(uri)
            // Any scheme containing "http", ignoring case, counts as an app link, so both http and
            // https give APP_LINKS; any other scheme is a deep link.
            source = if (uri.scheme?.contains("http", ignoreCase = true) == true) {
                "APP_LINKS"
            } else {
                "DEEP_LINKS"
            }
        } else if (extras != null) {
            action = RemoteNotificationParser.parseLaunchActivity(extras)
            source = "PUSH_NOTIFICATION"
        } else {
            action = null
            source = ""
        }

        // Setting selectedItemId to an id that isn't in the current menu is ignored by the bottom
        // bar, so each pair of assignments below lands on whichever tab the inflated menu
        // contains.
        when (action) {
            AppProxyAction.MenuPodcasts -> binding.crBottombar.selectedItemId = R.id.tab_podcasts
            AppProxyAction.MenuStationsOrLocals -> {
                // If both stations and regions tabs exist, the second assignment wins and regions
                // ends up selected.
                binding.crBottombar.selectedItemId = R.id.tab_stations
                binding.crBottombar.selectedItemId = R.id.tab_regions
            }
            is AppProxyAction.OpenHomeTab -> {
                binding.crBottombar.selectedItemId = R.id.tab_home
                // Same pattern: home or nationals, whichever the menu has. The view model then
                // picks the requested inner tab.
                binding.crBottombar.selectedItemId = R.id.tab_nationals
                viewModel.deeplinkSelectHomeTab(action.tabKey)
            }
            is AppProxyAction.PlayRadio -> loadDeepLinkRadio(action, source)
            is AppProxyAction.ShowPodcastEpisodes -> loadDeepLinkPodcast(action)
            // Starts the purchase flow with the "pro_upgrade" tag. A null or unrecognised action
            // falls through to the empty branch.
            AppProxyAction.PresentBuyPro -> BillingUseCase.triggerAppPurchase(
                MyApplication.instance.billingModule,
                this,
                "pro_upgrade"
            )
            else -> { }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears any RxJava subscriptions held by rxDisposable before the ad manager is torn down.
        cancelDatabaseUpdate()
        AdManager.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Paired with disconnect in onStop, so the media connection only stays open while the
        // activity is visible.
        connection.connect()
        AdManager.onStart(this, binding.bannerContainer)
        // Paired with unregisterReceiver in onStop; playback-start events are only handled while
        // the activity is started.
        EventsHelper.registerReceiver(this, eventsReceiver, "com.appgeneration.mytuner.events.PLAYABLE_START_SUCCESS")
        checkShowLocationPopup(NearMePopupLocation.SHOW_AT_MAIN_ACTIVITY)
    }

    override fun onStop() {
        super.onStop()
        EventsHelper.unregisterReceiver(this, eventsReceiver)
        AdManager.onStop()
        connection.disconnect()
    }

    @Suppress("ReturnCount")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Analytics are only reported for this activity's own location request code.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            MytunerLocationManager.onRequestPermissionsResult(this, permissions, grantResults)
            val hasCoarseOrFine = MytunerLocationManager.hasCoarseOrFinePermission(this)
            uiRemoteConfig.showNearMePermission().apply {
                if (hasCoarseOrFine) {
                    analytics.permissionLocationGranted(popupLocation.toAnalytics())
                } else if (MytunerLocationManager.needsAnyPermissionRationale(this@MainActivity)) {
                    analytics.permissionLocationRejected(popupLocation.toAnalytics())
                }
            }
        }

        // This block runs for every request code. indexOf returns -1 when a permission wasn't in
        // the request, and getOrNull(-1) is null, so that permission counts as not granted.
        // Example: permissions [COARSE] with results [GRANTED] gives coarseIdx 0 → true and
        // fineIdx -1 → false.
        val coarseIdx: Int = permissions.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        val isCoarse: Boolean = (grantResults.getOrNull(coarseIdx) == PackageManager.PERMISSION_GRANTED)
        val fineIdx: Int = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val isFine: Boolean = (grantResults.getOrNull(fineIdx) == PackageManager.PERMISSION_GRANTED)

        if (isCoarse || isFine) {
            // Either coarse or fine location being granted is enough to send consent=false.
            changeTopsMenuConsent(consent = false)
        }
    }

    private fun calculateBannerHeight() {
        val adaptiveBannerSize = getAdaptiveBannerSize(this)
        // Reserves the adaptive banner's height up front, so the layout doesn't jump when an ad
        // loads.
        binding.bannerContainer.minimumHeight = adaptiveBannerSize.getHeightInPixels(this)
    }

    @SuppressLint("RestrictedApi")
    fun inflateBottomMenu(nationalsMenu: Boolean) {
        val menuRes =
            if (nationalsMenu) {
                R.menu.bottombar_tabs_nationals_alternative
            } else {
                R.menu.bottombar_tabs_legacy_alternative
            }
        // inflateMenu adds to the existing menu rather than replacing it, which is why the
        // fallback in initBottomMenu clears the menu before inflating again.
        binding.crBottombar.inflateMenu(menuRes)
        // A null tint list keeps the icons' own drawable colors instead of the bar's tint.
        binding.crBottombar.itemIconTintList = null
    }

    private fun initBottomMenu() {
        val crBottombar = binding.crBottombar

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The same flag is read again in showTooltipFavorites, so both places agree on which menu
        // layout is in use.
        val regionalBetaEnabled = remoteConfig.getBoolean("BETA_REGIONALS_ENABLED")

        inflateBottomMenu(regionalBetaEnabled)

        if (regionalBetaEnabled) {
            val menu = crBottombar.menu
            val items = mutableListOf<MenuItem>()
            var exceptionOccurred = false
            var hasHomeTabs = false
            var hasFavorites = false
            var hasPreferences = false

            // Takes a snapshot of the inflated items before clearing, because the menu is rebuilt
            // from these MenuItem objects.
            for (i in 0 until menu.size()) {
                items.add(menu.getItem(i))
            }

            try {
                // The remote string lists 1-based positions into the inflated menu. Example: with
                // items [A,B,C,D,E], "3,1,5" rebuilds the menu from C, A and E.
                val orderString = remoteConfig.getString("BETA_REGIONALS_MENU_ORDER")
                val order = orderString.split(",")

                crBottombar.menu.clear()
                for (i in order) {
                    // Empty segments, such as those from a trailing comma in "1,2,", are skipped.
                    if (i.isEmpty()) continue

                    // Get the old menu item at the 1-based position i
                    val oldMenuItem = items[i.toInt() - 1]

                    crBottombar.menu
                        .add(
                            oldMenuItem.groupId,
                            oldMenuItem.itemId,
                            oldMenuItem.order,
                            oldMenuItem.title
                        )
                        .setIcon(oldMenuItem.icon)

                    // checks for inconsistent menu items
                    when (oldMenuItem.itemId) {
                        R.id.tab_favorites -> hasFavorites = true
                        R.id.tab_home,
                        R.id.tab_nationals,
                        R.id.tab_regions,
                        R.id.tab_stations -> hasHomeTabs = true

                        R.id.tab_preferences -> hasPreferences = true
                    }
                }
            } catch (e: Exception) {
                // A segment that isn't a number (NumberFormatException) or is outside
                // 1..items.size (IndexOutOfBoundsException) lands here and triggers the fallback
                // below.
                exceptionOccurred = true
            }

            // A usable order needs at least one home-type tab, plus favorites and preferences.
            // Example: "1,2" with neither of those two items fails and restores the full nationals
            // menu.
            if (exceptionOccurred ||
                !hasHomeTabs ||
                !hasFavorites ||
                !hasPreferences) {
                // There was an inconsistent order, so we inflate the menu again.
                crBottombar.menu.clear()
                inflateBottomMenu(true)
            }
        }

        // Runs after any reordering or fallback, so the podcasts tab is dropped from whichever
        // menu was built whenever the resource flag disables podcasts.
        if (!this.arePodcastsEnabled()) {
            crBottombar.menu.removeItem(R.id.tab_podcasts)
        }

        // Posting delays initBottomMenuItems until the bar has been laid out.
        binding.root.post {
            lifecycleScope.launch {
                initBottomMenuItems(this@MainActivity)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun configureNavigationController() {
        val navController = findNavController(R.id.nav_host_fragment)
        inflateNavigationGraphDynamically(navController)

        // This wires the bar to the nav controller; the listener set next replaces its
        // item-selected handler, so reportScreen runs before each navigation.
        binding.crBottombar.setupWithNavController(navController)
        // Returning true marks the item as selected even if onNavDestinationSelected couldn't
        // navigate.
        binding.crBottombar.setOnItemSelectedListener {
            reportScreen(it.itemId)
            it.onNavDestinationSelected(navController)
            true
        }
        // An empty reselection listener makes tapping the current tab do nothing, instead of
        // navigating and reporting again.
        binding.crBottombar.setOnItemReselectedListener { }
        // Back presses go through navigationBackCallback, which is tied to this activity's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, onBackPressed = navigationBackCallback(navController, this))
    }

    private fun inflateNavigationGraphDynamically(navController: NavController) {
        val graph = navController.navInflater.inflate(R.navigation.cr_nav_graph_main)
        // The first visible tab becomes the graph's start destination, so a remotely reordered
        // menu also changes which screen opens first and where back navigation ends.
        graph.setStartDestination(binding.crBottombar.menu.getItem(0).itemId)
        navController.graph = graph
    }

    private fun observeViewModel() {
        // Tooltip and home-tab deeplink actions need nothing from the activity here.
        viewModel.userActions.observe(this) { action ->
            when (action) {
                MainActivityViewModel.UserAction.ClickedSearchBar -> openSearch()
                is MainActivityViewModel.UserAction.ClickedItem -> processClickedItem(action)
                is MainActivityViewModel.UserAction.TooltipHighlightHomeTab -> {}
                is MainActivityViewModel.UserAction.DeeplinkSelectHomeTab -> {}
            }
        }
    }

    private fun processClickedItem(action: MainActivityViewModel.UserAction.ClickedItem) {
        // Podcast is checked before Playable, so an item that is a Podcast always navigates to its
        // detail screen rather than playing.
        when (val item = action.item) {
            is Podcast -> {
                findNavController(R.id.nav_host_fragment).navigate(
                    CrNavGraphMainDirections.actionToPodcastDetailFragment(item)
                )
            }

            is Playable -> {
                val mediaController = connection.mediaController
                // While the media browser isn't connected the click is dropped: nothing plays and
                // ClickedPlayUseCase isn't called.
                mediaController?.transportControls?.let {
                    // The "tordato.STATISTICS" entry tells the media service where playback was
                    // started from.
                    val bundle = Bundle(1)
                    bundle.putString(
                        "tordato.STATISTICS",
                        action.statisticsOpenSource
                    )
                    it.playFromMediaId(item.mediaID, bundle)
                    ClickedPlayUseCase.invoke(true)
                }
            }
        }
    }

    private fun startUpdateService() {
        lifecycleScope.launch {
            // The one-second delay postpones the sync service. If the activity is destroyed first,
            // lifecycleScope cancels the job and ensureActive stops it before the service starts.
            delay(1000)
            ensureActive()
            val serviceIntent = Intent(this@MainActivity, APISyncService::class.java)
            // Started with the application context; on API 26 and above the service has to call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(application, serviceIntent)
        }
    }

    private fun cancelDatabaseUpdate() {
        // clear() disposes the current subscriptions but leaves the container usable.
        rxDisposable.clear()
    }

    private fun openSearch() {
        // First-session click tracking for the search bar
        val appUsageTracker = MyApplication.instance.appUsageTrackerModule
        // Counts only during the first session (sessionsCount at most 1). The first-click event
        // fires once, because disableFirstClick flips the flag that hasExecutedFirstClick reads;
        // the any-click event fires on every search during that session.
        if (appUsageTracker.sessionsCount <= 1) {
            val hasExecutedFirstClick = appUsageTracker.hasExecutedFirstClick()
            if (!hasExecutedFirstClick) {
                appUsageTracker.disableFirstClick()
                analytics.firstSessionFirstClickSearch()
            }
            analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Search)
        }

        findNavController(R.id.nav_host_fragment).navigate(
            CrNavGraphMainDirections.actionToSearchFragment()
        )
    }

    private fun arePodcastsEnabled(): Boolean {
        return this.resources.getBoolean(R.bool.cr_podcasts_enabled)
    }

    override fun clickedShowPrivacyPolicy() {
        PrivacyPolicy.showScreen(this)
    }

    override fun dismissedDialog() {
        // Closing the data-collection dialog counts as acceptance for InsightCore and OpenSignal,
        // while the tops-menu consent is stored as false.
        changeTopsMenuConsent(consent = false)

        InsightCoreWrapper.onConsentFormAccepted(allowed = true)

        // GlobalScope on the IO dispatcher, so the OpenSignal call keeps running even if the
        // activity is destroyed.
        GlobalScope.launch(Dispatchers.IO) {
            OpenSignalUseCases.onPrivacyPopupAccepted(application)
        }
    }

    /**
     * Launched in GlobalScope rather than lifecycleScope, so the update isn't cancelled with the
     * activity; the returned Job is ignored by both callers shown.
     */
    private fun changeTopsMenuConsent(consent: Boolean): Job = GlobalScope.launch {
        updateTopsMenuConsent(context = this@MainActivity, consent = consent)
    }

    fun showTopsMenuDialog() {
        DataCollectionWarningRemote.showDynamicDialog(context = this)
    }

    private fun reportScreen(@IdRes itemId: Int) {
        // Each tab registers the click with the games repository and analytics, and adds a
        // first-session event while sessionsCount is at most 1. Home and nationals share the
        // HomeOrNationals bucket. Unknown ids report nothing.
        when (itemId) {
            R.id.tab_home -> {
                gamesRepository.registerBottomMenuClick(GameBottomMenuType.HOME)
                analytics.clickedHome()
                // first session clicked home
                val appUsageTracker = MyApplication.instance.appUsageTrackerModule
                if (appUsageTracker.sessionsCount <= 1) {
                    analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.HomeOrNationals)
                }
            }

            R.id.tab_nationals -> {
                gamesRepository.registerBottomMenuClick(GameBottomMenuType.NATIONALS)
                analytics.clickedNationals()
                // first session clicked nationals
                val appUsageTracker = MyApplication.instance.appUsageTrackerModule
                if (appUsageTracker.sessionsCount <= 1) {
                    analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.HomeOrNationals)
                }
            }

            R.id.tab_favorites -> {
                gamesRepository.registerBottomMenuClick(GameBottomMenuType.FAVORITES)
                analytics.clickedFavorites()
                // first session clicked favorites
                val appUsageTracker = MyApplication.instance.appUsageTrackerModule
                if (appUsageTracker.sessionsCount <= 1) {
                    analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Favorites)
                }
            }

            R.id.tab_podcasts -> {
                gamesRepository.registerBottomMenuClick(GameBottomMenuType.PODCASTS)
                analytics.clickedPodcasts()
                // first session clicked podcasts
                val appUsageTracker = MyApplication.instance.appUsageTrackerModule
                if (appUsageTracker.sessionsCount <= 1) {
                    analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Podcasts)
                }
            }

            R.id.tab_preferences -> {
                gamesRepository.registerBottomMenuClick(GameBottomMenuType.PREFERENCES)
                analytics.clickedSettings()
                // first session clicked preferences
                val appUsageTracker = MyApplication.instance.appUsageTrackerModule
                if (appUsageTracker.sessionsCount <= 1) {
                    analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Preferences)
                }
            }

            R.id.tab_regions -> {
                gamesRepository.registerBottomMenuClick(GameBottomMenuType.REGIONALS)
                analytics.clickedRegionals()
                // first session clicked regions
                val appUsageTracker = MyApplication.instance.appUsageTrackerModule
                if (appUsageTracker.sessionsCount <= 1) {
                    analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.RegionList)
                }
            }

            R.id.tab_stations -> {
                gamesRepository.registerBottomMenuClick(GameBottomMenuType.STATIONS)
                analytics.clickedStations()
                // first session clicked stations
                val appUsageTracker = MyApplication.instance.appUsageTrackerModule
                if (appUsageTracker.sessionsCount <= 1) {
                    analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.StationsList)
                }
            }
        }
    }

    /**
     * True only while connected and the controller exposes transport controls.
     */
    private fun hasMediaSessionControls(): Boolean = connection.mediaController?.transportControls != null

    private inner class MainActivityConnectionListener : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(mediaController: MediaControllerCompat) {
            Timber.d("onConnected()")
            // Covers the case where the deep-link radio info arrived before the browser connected.
            verifyDeeplinkPlayRadio()
        }

        override fun onDisconnected() {
            Timber.d("onDisconnected()")
        }
    }

    private class MainActivityDataListener(
        private val activity: WeakReference<MainActivity>
    ) : MyMediaBrowserConnection.DataListener {

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {}
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {}
    }

    private fun loadDeepLinkRadio(action: AppProxyAction.PlayRadio, source: String) {
        viewModel.loadRadioDeepLink(action, source)
        // A one-shot observer: it removes itself on the first value. Calling this again adds a new
        // observer for the new link.
        viewModel.deepLinkPlayRadio.observe(this, object : Observer<Pair<String, RadioDeeplinkInfo>> {
            override fun onChanged(infoPair: Pair<String, RadioDeeplinkInfo>) {
                viewModel.deepLinkPlayRadio.removeObserver(this)
                val radio = infoPair.second
                // Covers the case where the browser was already connected when the info arrived;
                // otherwise onConnected plays it later.
                if (hasMediaSessionControls()) verifyDeeplinkPlayRadio()
                // The add-favorite prompt appears only when the link asked for it and the radio
                // isn't already a favorite. It stays until the user chooses Yes or No.
                if (action.addFavorite && !radio.isFavorite) {
                    val message = getString(R.string.TRANS_FAVORITE_ADD_PROMPT, radio.title)
                    SnackbarUtils.showTwoActions(
                        binding.root,
                        message,
                        Snackbar.LENGTH_INDEFINITE,
                        getString(R.string.TRANS_LOGOUT_CONFIRMATION_YES),
                        getString(R.string.TRANS_LOGOUT_CONFIRMATION_NO),
                        deepLinkRadioAddFavorite(this@MainActivity, radio),
                        deepLinkRadioCancelAction
                    )
                }
            }
        })
    }

    private fun verifyDeeplinkPlayRadio() {
        // Nothing happens until the view model has posted deep-link info; the Pair unpacks into
        // the statistics source and the radio.
        val (statistics, radio) = viewModel.deepLinkPlayRadio.value ?: return
        connection.mediaController?.transportControls?.let {
            // Clears the link URI from the stored intent, so later getIntent() reads no longer
            // carry it.
            intent.data = null
            setIntent(intent)
            val bundle = bundleOf("tordato.STATISTICS" to statistics)
            // The radio's id is converted into the media session id format that the media service
            // understands.
            it.playFromMediaId(MediaServiceMediaId.RadioId(radio.id).toMediaSessionId(), bundle)
            ClickedPlayUseCase.invoke(true)
        }
    }

    @SuppressLint("LogNotTimber")
    private fun loadDeepLinkPodcast(action: AppProxyAction.ShowPodcastEpisodes) {
        // A null id is only logged, and the view model isn't queried.
        val podcastID = action.eitherPodcastID
        if (podcastID != null) {
            showDeeplinkPodcast(podcastID)
        } else {
            Timber.d("failed podcast parse")
        }
    }

    private fun showDeeplinkPodcast(podcastID: Long) {
        viewModel.loadPodcastInfo(podcastID)
        // A one-shot observer, like the radio one. If the podcast couldn't be loaded, it returns
        // without switching tabs.
        viewModel.podcastInfo.observe(this, object : Observer<PodcastDeeplinkInfo> {
            override fun onChanged(podcastInfo: PodcastDeeplinkInfo) {
                viewModel.podcastInfo.removeObserver(this)
                val podcast = podcastInfo.podcast ?: return
                // Selects the podcasts tab first, so the detail screen opens on top of that tab's
                // back stack.
                binding.crBottombar.selectedItemId = R.id.tab_podcasts
                findNavController(R.id.nav_host_fragment).navigate(
                    CrNavGraphMainDirections.actionToPodcastDetailFragment(podcast)
                )
                // The add-favorite prompt is offered for every non-favorite podcast, unlike
                // radios, which only get it when the link asks.
                if (!podcastInfo.isFavorite) {
                    val message = getString(R.string.TRANS_FAVORITE_ADD_PROMPT, podcast.name)
                    SnackbarUtils.showTwoActions(
                        binding.root,
                        message,
                        Snackbar.LENGTH_INDEFINITE,
                        getString(R.string.TRANS_LOGOUT_CONFIRMATION_YES),
                        getString(R.string.TRANS_LOGOUT_CONFIRMATION_NO),
                        deepLinkPodcastAddFavorite(this@MainActivity, podcastInfo),
                        deepLinkPodcastCancelAction
                    )
                }
            }
        })
    }

    private fun checkFirebaseSurvey(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "survey") {
            val guid = data.lastPathSegment ?: return
            RemoteSurveyDialog.newInstance(guid).show(supportFragmentManager, "REMOTE_SURVEY")
        }
    }

    fun showTooltipHomeTab(message: String, type: TooltipData.HighlightHomeTab, preferenceName: String) {
        // Switches to home only if another tab is showing, then the view model drives the
        // highlight.
        if (binding.crBottombar.selectedItemId != R.id.tab_home) {
            binding.crBottombar.selectedItemId = R.id.tab_home
        }
        viewModel.showTooltipHomeTab(message, type, preferenceName)
    }

    fun showTooltipFavorites(message: String, preferenceName: String) {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val regionalBetaEnabled = remoteConfig.getBoolean("BETA_REGIONALS_ENABLED")

        if (regionalBetaEnabled) {
            // With the regionals menu, favorites is its own tab. If that tab isn't in the current
            // menu, findViewById returns null and no tooltip is shown.
            val v = binding.crBottombar.findViewById<View>(R.id.tab_favorites) ?: return
            TooltipUtils.showTooltip(
                this,
                message,
                R.drawable.icon_favorites_alternative_white,
                v,
                preferenceName
            ) {
                // Tapping the tooltip moves to the favorites tab.
                binding.crBottombar.selectedItemId = R.id.tab_favorites
            }
        } else {
            if (binding.crBottombar.selectedItemId != R.id.tab_home) {
                binding.crBottombar.selectedItemId = R.id.tab_home
            }
            // Without the regionals menu, favorites is highlighted inside the home tab by its
            // "FAVORITES" key.
            viewModel.showTooltipHomeTab(message, TooltipData.HighlightHomeTab.tabKey("FAVORITES"), preferenceName)
        }
    }

    fun showTooltipPodcasts(message: String, preferenceName: String) {
        // Returns silently when the podcasts tab was removed, for example because podcasts are
        // disabled.
        val v = binding.crBottombar.findViewById<View>(R.id.tab_podcasts) ?: return
        TooltipUtils.showTooltip(
            this,
            message,
            R.drawable.icon_podcasts_alternative_white,
            v,
            preferenceName
        ) {
            binding.crBottombar.selectedItemId = R.id.tab_podcasts
        }
    }

    fun showTooltipPreferences(message: String, preferenceName: String) {
        val v = binding.crBottombar.findViewById<View>(R.id.tab_preferences) ?: return
        TooltipUtils.showTooltip(
            this,
            message,
            R.drawable.icon_settings_alternative_white,
            v,
            preferenceName
        ) {
            binding.crBottombar.selectedItemId = R.id.tab_preferences
        }
    }

    private val eventsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only PLAYABLE_START_SUCCESS is handled, and only between onStart and onStop. The
            // consent popup must finish before the rater and location popups run, because both
            // steps run in order in one coroutine.
            when (intent?.action) {
                "com.appgeneration.mytuner.events.PLAYABLE_START_SUCCESS" ->
                    lifecycleScope.launch {
                        showConsentPopup()
                        showRaterThenLocationPopup()
                    }

                else -> { }
            }
        }
    }

    private fun maskFullStoryElements() {
        // The ad banner is masked in FullStory recordings, while the bottom bar and mini player
        // are left visible.
        FSWrapper.mask(binding.bannerContainer)
        FSWrapper.unmask(binding.crBottombar)
        FSWrapper.unmask(binding.crMiniplayerContainer)
    }

    companion object {
        /**
         * Passed to MytunerLocationManager when requesting location, and matched in
         * onRequestPermissionsResult to tell this activity's request apart from others.
         */
        private const val REQUEST_CODE_LOCATION_PERMISSION: Int = 21845
    }
}

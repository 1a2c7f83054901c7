/*
 * Base Application that holds the app-wide modules and a static instance. onCreate only publishes
 * the instance; the subclass must call startApp before any lateinit field is read, or that read
 * throws. startApp plants logging, starts Firebase from resource values when no app exists yet,
 * detects tablet and TV, builds the database session and modules, records the first launch once,
 * and finally tells the usage tracker the app started.
 */
package com.appgeneration.ituner

import android.app.Application
import android.app.UiModeManager
import android.content.res.Configuration
import com.appgeneration.coreprovider.billing.BillingModule
import com.appgeneration.coreprovider.consent.AdsConsent
import com.appgeneration.coreprovider.preferences.AdPreferencesUseCase
import com.appgeneration.gamesapi.repository.GamesRepository2
import com.appgeneration.ituner.analytics2.AnalyticsManager2
import com.appgeneration.ituner.repositories.HomeTabsRepository
import com.appgeneration.ituner.usage.AppUsageTrackerModule
import com.appgeneration.mytuner.dataprovider.db.greendao.DaoOpener
import com.appgeneration.mytuner.dataprovider.db.greendao.DaoSession
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.tordato.radios.pl.R
import timber.log.Timber

abstract class MyApplication : Application() {

    lateinit var gamesRepository: GamesRepository2
    var isTablet: Boolean = false
    var isAndroidTV: Boolean = false
    lateinit var analyticsManager: AnalyticsManager2
    lateinit var adsConsent: AdsConsent
    lateinit var appUsageTrackerModule: AppUsageTrackerModule
    lateinit var billingModule: BillingModule
    lateinit var daoSession: DaoSession
    lateinit var versionName: String
    lateinit var homeTabsRepository: HomeTabsRepository

    override fun onCreate() {
        super.onCreate()
        // Set before startApp runs, so anything reached from startApp can already use
        // MyApplication.instance. Its lateinit fields stay uninitialized until startApp assigns
        // them.
        instance = this
    }

    // Called by the subclass unless this is an SDK's process.
    protected fun startApp() {
        // A tree is planted only when none exists, so a second call, or a tree planted elsewhere,
        // does not duplicate log lines.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())

        // Firebase may already have an app, for example one created automatically. Initializing
        // the default app twice throws, so the manual setup is skipped in that case.
        if (FirebaseApp.getApps(this).isEmpty()) {
            val options = FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.firebase_app_id))
                .setApiKey(getString(R.string.firebase_api_key))
                .setProjectId(getString(R.string.firebase_project_id))
                .build()
            FirebaseApp.initializeApp(this, options)
        }

        // 600dp smallest width is the threshold; e.g. a 411dp phone gives false and a 720dp tablet
        // gives true.
        isTablet = resources.configuration.smallestScreenWidthDp >= 600
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        isAndroidTV = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        // A null versionName becomes an empty string, so the lateinit field is always set.
        versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

        daoSession = DaoOpener.open(this)
        analyticsManager = AnalyticsManager2()
        adsConsent = AdsConsent(this)
        billingModule = BillingModule(this)
        gamesRepository = GamesRepository2(this)
        appUsageTrackerModule = AppUsageTrackerModule(this)
        homeTabsRepository = HomeTabsRepository(this)

        // The timestamp is written only when it still holds -1. Later starts keep the original
        // first-launch time.
        val adPreferences = AdPreferencesUseCase(this)
        if (adPreferences.firstLaunchTimestamp == -1L) {
            adPreferences.firstLaunchTimestamp = System.currentTimeMillis()
        }
        // Runs last, after every module above exists.
        appUsageTrackerModule.onAppStart()
    }

    companion object {
        lateinit var instance: MyApplication
    }
}

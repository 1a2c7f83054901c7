/*
 * Application entry point for the country-radio app. It publishes itself as instance, then builds
 * the SDK wrapper and stops at once when running in that SDK's own process. Otherwise it starts
 * the shared app, applies the theme, sets remote-config defaults, and creates the UI config and
 * the tops-menu data source before the collection use cases and SDK init that depend on consent.
 */
package com.tordato.countryradios

import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.utils.NightModeUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.screens.datacollection.TopsMenuDataSource
import com.tordato.countryradios.usecases.OpenSignalUseCases
import com.tordato.radios.pl.R
import com.tordato.weplan.data.WeplanWrapper
import com.tordato.weplan.data.WeplanWrapperImpl

class CountryRadiosApplication : MyApplication() {

    lateinit var topsMenuDataSource: TopsMenuDataSource
    lateinit var uiRemoteConfig: CountryRadiosUIRemoteConfig

    override fun onCreate() {
        super.onCreate()
        // Set after super.onCreate, so code called from the rest of this method can use
        // CountryRadiosApplication.instance.
        instance = this

        // The consent lambda reads topsMenuDataSource only when it is called, so it must not run
        // before that field is set below.
        val weplanWrapper: WeplanWrapper = WeplanWrapperImpl(
            this,
            getString(R.string.weplan_client_id),
            getString(R.string.weplan_client_secret)
        ) { topsMenuDataSource.hasConsent() }
        // The Weplan SDK's own process runs none of the app.
        if (weplanWrapper.isSdkProcess) return

        startApp()
        NightModeUtils.applyNightMode(this)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(CountryRadiosUIRemoteConfig.DEFAULTS)
        uiRemoteConfig = CountryRadiosUIRemoteConfig()
        topsMenuDataSource = TopsMenuDataSource(this)

        OpenSignalUseCases.onCreateApplication(this)
        OpenSignalUseCases.enableCollectionForOldUsers(this, adsConsent)
        // Runs last, once topsMenuDataSource exists for the consent check.
        weplanWrapper.tryInit()
    }

    companion object {
        lateinit var instance: CountryRadiosApplication
    }
}

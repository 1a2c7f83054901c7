/*
 * Supplies the preferences screen with the application-wide analytics manager and billing module,
 * so it does not create its own.
 */
package com.tordato.countryradios.screens.preferences

import com.appgeneration.coreprovider.billing.BillingModule
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.analytics2.AnalyticsManager2

internal fun PreferencesFragment.analyticsManagerInit(): AnalyticsManager2 = MyApplication.instance.analyticsManager

internal fun PreferencesFragment.billingModuleInit(): BillingModule = MyApplication.instance.billingModule

/*
 * Logs where a purchase started, then passes the activity and that source to the billing module's
 * purchase flow.
 */
package com.appgeneration.ituner.billing

import android.app.Activity
import com.appgeneration.coreprovider.billing.BillingModule
import timber.log.Timber

object BillingUseCase {

    fun triggerAppPurchase(billingModule: BillingModule, activity: Activity, source: String) {
        Timber.i("Purchase flow started from %s", source)
        billingModule.launchPurchaseFlow(activity, source)
    }
}

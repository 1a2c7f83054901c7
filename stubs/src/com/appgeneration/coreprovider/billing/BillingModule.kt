// Stand-in for the store billing service: nothing can be bought; only setPurchasedForTest sets a purchase.
package com.appgeneration.coreprovider.billing

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.appgeneration.coreprovider.billing.model.AppSkuPrice
import java.util.concurrent.CopyOnWriteArrayList

class BillingModule(context: Context) {

    interface PurchaseListener {
        fun onAppPurchased(appSkuDetails: AppSkuPrice?, firstPurchase: Boolean)
    }

    val listeners = CopyOnWriteArrayList<PurchaseListener>()
    var purchasedSku: String? = null

    fun addPurchaseListener(listener: PurchaseListener) {
        listeners.addIfAbsent(listener)
    }

    fun removePurchaseListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    fun isInitialized(): Boolean = true

    fun isProPurchased(): Boolean = purchasedSku != null

    fun launchPurchaseFlow(activity: Activity, source: String) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage("The store is not available, so nothing was bought.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Test-only: records a purchase of [sku] and tells the listeners. */
    fun setPurchasedForTest(sku: String) {
        purchasedSku = sku
        val price = AppSkuPrice(sku, "")
        listeners.forEach { it.onAppPurchased(price, true) }
    }
}

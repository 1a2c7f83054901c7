/*
 * Reports paid status: a paid build flag or a pro purchase. It reads
 * MyApplication.instance.billingModule, so startApp must have run first.
 */
package com.appgeneration.ituner.application

import com.appgeneration.ituner.MyApplication
import com.tordato.radios.pl.R

object AppSettingsManager {

    fun isPaid(): Boolean {
        val app = MyApplication.instance
        return app.resources.getBoolean(R.bool.is_paid_build) || app.billingModule.isProPurchased()
    }

    fun isFree() = !isPaid()
}

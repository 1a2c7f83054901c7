/*
 * Opens the privacy policy URL from string resources in whatever app handles ACTION_VIEW. When no
 * app can open it, a warning is logged and the app does not crash.
 */
package com.appgeneration.coreprovider.ads.notgdpr

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.tordato.radios.pl.R
import timber.log.Timber

object PrivacyPolicy {

    fun showScreen(activity: Activity) {
        val uri = Uri.parse(activity.getString(R.string.privacy_policy_url))
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "no browser for the privacy policy")
        }
    }
}

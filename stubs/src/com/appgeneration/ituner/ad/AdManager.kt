// Stand-in for the ad SDK manager: remembers the banner container while started; loads no ads.
package com.appgeneration.ituner.ad

import android.app.Activity
import android.view.ViewGroup
import timber.log.Timber

object AdManager {

    var container: ViewGroup? = null
        private set

    fun onCreate(activity: Activity) {
        Timber.d("AdManager.onCreate(%s)", activity.localClassName)
    }

    fun onStart(activity: Activity, container: ViewGroup) {
        this.container = container
    }

    fun onStop() {
        container = null
    }

    fun onDestroy() {
        container = null
    }
}

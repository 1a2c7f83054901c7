// Stand-in for the SpeedChecker SDK wrapper: records that it was initialised; measures nothing.
package com.tordato.speedchecker.wrapper

import android.app.Activity

object SpeedCheckerWrapper {

    var isInitialized = false
        private set

    fun init(activity: Activity) {
        isInitialized = true
    }
}

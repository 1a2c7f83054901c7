/*
 * Shows the app rater when the activity is resumed, and the after-play location popup only if the
 * rater was not shown.
 */
package com.tordato.countryradios.screens.main

import androidx.lifecycle.Lifecycle

import com.tordato.countryradios.common.AppRaterUtils
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation

internal suspend fun MainActivity.showRaterThenLocationPopup() {
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

    if (!AppRaterUtils.showRater(this)) {
        checkShowLocationPopup(NearMePopupLocation.AFTER_PLAY)
    }
}

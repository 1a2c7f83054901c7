/*
 * Counts a play in the usage tracker only when the user started it, which feeds the play threshold
 * in AppRaterUtils.
 */
package com.tordato.countryradios.common.usecases

import com.appgeneration.ituner.MyApplication

object ClickedPlayUseCase {

    operator fun invoke(userClicked: Boolean) {
        if (userClicked) MyApplication.instance.appUsageTrackerModule.registerPlay()
    }
}

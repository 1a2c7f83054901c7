/*
 * Builds an AppProxyAction from a push message's extras; a missing extra, or one that is not a
 * String, reads as null.
 */
package com.tordato.countryradios.parsers.messaging

import android.os.Bundle
import com.tordato.countryradios.parsers.model.AppProxyAction

object RemoteNotificationParser {

    // The push's "action" extra names the action; its values are string extras.
    fun parseLaunchActivity(extras: Bundle): AppProxyAction? =
        AppProxyAction.of(extras.getString("action")) { extras.getString(it) }
}

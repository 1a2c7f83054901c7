/*
 * Finds the action name in a URI and lets AppProxyAction.of build the action from it.
 */
package com.tordato.countryradios.parsers.applinks

import android.net.Uri
import com.appgeneration.ituner.MyApplication
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.radios.pl.R

object AppLinksParser {

    // countryradios://<action>?.. or https://<app_links_host>/<action>?..
    fun parse(uri: Uri): AppProxyAction? {
        val name = when (uri.scheme?.lowercase()) {
            "countryradios" -> uri.host
            "http", "https" ->
                if (uri.host == MyApplication.instance.getString(R.string.app_links_host)) uri.pathSegments.firstOrNull() else null
            else -> null
        }
        return AppProxyAction.of(name) { uri.getQueryParameter(it) }
    }
}

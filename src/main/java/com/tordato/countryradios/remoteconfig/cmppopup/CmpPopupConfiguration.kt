/*
 * Holds the two minute counts read from the CMP_ remote config keys; each is 0 when its value does
 * not parse.
 */
package com.tordato.countryradios.remoteconfig.cmppopup

data class CmpPopupConfiguration(
    val timeSinceFirstLaunchMinutes: Long,
    val timeSinceLastPopupMinutes: Long
)

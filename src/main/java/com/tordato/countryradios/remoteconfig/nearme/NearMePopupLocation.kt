/*
 * Lists the places where the location prompt may appear; toAnalytics gives the lower-case name,
 * such as after_play.
 */
package com.tordato.countryradios.remoteconfig.nearme

enum class NearMePopupLocation { NEVER, SHOW_AT_MAIN_ACTIVITY, AFTER_PLAY }

fun NearMePopupLocation.toAnalytics(): String = name.lowercase()

/*
 * Reads UI settings from Firebase Remote Config as strings and turns them into typed values,
 * falling back to 0, false or NEVER when a value does not parse. DEFAULTS holds the in-app values,
 * which are read directly whenever the library reports no value from any source.
 */
package com.tordato.countryradios.remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupConfig
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation

class CountryRadiosUIRemoteConfig {

    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Recomputed on every read; for example "1440" gives 1440 minutes, and a non-numeric string
     * gives 0.
     */
    val cmpConfiguration: CmpPopupConfiguration
        get() = CmpPopupConfiguration(
            get(CMP_TIME_SINCE_FIRST_LAUNCH_MINUTES).toLongOrNull() ?: 0,
            get(CMP_TIME_SINCE_LAST_POPUP_MINUTES).toLongOrNull() ?: 0
        )

    /**
     * Only the word true, in any letter case, gives true; anything else, including 1, gives false.
     */
    val enableClockMode: Boolean
        get() = get(ENABLE_CLOCK_MODE).toBoolean()

    fun showNearMePermission(): NearMePopupConfig {
        val location = get(NEAR_ME_POPUP_LOCATION)
        return NearMePopupConfig(
            NearMePopupLocation.values().firstOrNull { it.name == location } ?: NearMePopupLocation.NEVER,
            get(NEAR_ME_MIN_SESSIONS).toIntOrNull() ?: 0
        )
    }

    fun surveyJson(): String = get(SURVEYS)

    // setDefaultsAsync may not have landed yet: a value without any source is read from DEFAULTS.
    private fun get(key: String): String {
        val value = remoteConfig.getValue(key)
        // Non-string defaults are turned into strings here (1440L becomes "1440"), so the same
        // parsing works on both paths.
        return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) DEFAULTS[key].toString() else value.asString()
    }

    companion object {
        private const val ENABLE_CLOCK_MODE = "ENABLE_CLOCK_MODE"
        private const val CMP_TIME_SINCE_FIRST_LAUNCH_MINUTES = "CMP_TIME_SINCE_FIRST_LAUNCH_MINUTES"
        private const val CMP_TIME_SINCE_LAST_POPUP_MINUTES = "CMP_TIME_SINCE_LAST_POPUP_MINUTES"
        private const val NEAR_ME_POPUP_LOCATION = "NEAR_ME_POPUP_LOCATION"
        private const val NEAR_ME_MIN_SESSIONS = "NEAR_ME_MIN_SESSIONS"
        private const val SURVEYS = "SURVEYS"

        val DEFAULTS: Map<String, Any> = mapOf(
            "BETA_REGIONALS_ENABLED" to false,
            "BETA_REGIONALS_MENU_ORDER" to "3,1,2",
            ENABLE_CLOCK_MODE to true,
            CMP_TIME_SINCE_FIRST_LAUNCH_MINUTES to 0L,
            CMP_TIME_SINCE_LAST_POPUP_MINUTES to 1440L,
            NEAR_ME_POPUP_LOCATION to "AFTER_PLAY",
            NEAR_ME_MIN_SESSIONS to 1,
            SURVEYS to "{}"
        )
    }
}

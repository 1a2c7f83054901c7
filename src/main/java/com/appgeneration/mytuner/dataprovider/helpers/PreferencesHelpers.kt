/*
 * Reads a boolean setting from the default SharedPreferences, taking the key from a string
 * resource and returning default when it is unset.
 */
package com.appgeneration.mytuner.dataprovider.helpers

import android.content.Context
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager

object PreferencesHelpers {

    fun getBooleanSetting(context: Context, @StringRes key: Int, default: Boolean): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key), default)
}

/*
 * Keeps persistent counts of app sessions and plays, plus a one-way first-click flag, in a private
 * SharedPreferences file. Each increment reads the current count through its getter, adds one and
 * writes it back with apply(), which saves asynchronously.
 */
package com.appgeneration.ituner.usage

import android.content.Context

class AppUsageTrackerModule(context: Context) {

    private val prefs = context.getSharedPreferences("app_usage_tracker", Context.MODE_PRIVATE)

    val sessionsCount: Int
        get() = prefs.getInt(KEY_SESSIONS, 0)

    val playsCount: Int
        get() = prefs.getInt(KEY_PLAYS, 0)

    fun onAppStart() {
        prefs.edit().putInt(KEY_SESSIONS, sessionsCount + 1).apply()
    }

    fun registerPlay() {
        prefs.edit().putInt(KEY_PLAYS, playsCount + 1).apply()
    }

    /**
     * Stays false until disableFirstClick() runs, and nothing here sets it back.
     */
    fun hasExecutedFirstClick(): Boolean = prefs.getBoolean(KEY_FIRST_CLICK, false)

    fun disableFirstClick() {
        prefs.edit().putBoolean(KEY_FIRST_CLICK, true).apply()
    }

    private companion object {
        const val KEY_SESSIONS = "sessions_count"
        const val KEY_PLAYS = "plays_count"
        const val KEY_FIRST_CLICK = "executed_first_click"
    }
}

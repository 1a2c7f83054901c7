/*
 * Counts bottom-menu clicks per destination in a private preferences file, one integer per enum
 * constant.
 */
package com.appgeneration.gamesapi.repository

import android.content.Context
import com.appgeneration.gamesapi.model.GameBottomMenuType

class GamesRepository2(context: Context) {

    private val prefs = context.getSharedPreferences("games_repository", Context.MODE_PRIVATE)

    fun registerBottomMenuClick(type: GameBottomMenuType) {
        // Reads the current count (0 when absent) and stores it plus one.
        prefs.edit().putInt(key(type), clicks(type) + 1).apply()
    }

    fun clicks(type: GameBottomMenuType): Int = prefs.getInt(key(type), 0)

    /**
     * Keys come from the enum name, e.g. HOME gives "bottom_menu_clicks_HOME".
     */
    private fun key(type: GameBottomMenuType) = "bottom_menu_clicks_${type.name}"
}

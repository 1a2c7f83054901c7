/*
 * Matches menu items to tab views by item id alone, so the menu and the bar must use the same ids.
 */
package com.tordato.countryradios.screens.main

import android.view.View
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.forEach

// Runs after the bottom bar is laid out: each tab gets its title as description and long-click tooltip.
suspend fun initBottomMenuItems(activity: MainActivity) {
    val bar = activity.binding.crBottombar
    bar.menu.forEach { item ->
        val view = bar.findViewById<View>(item.itemId) ?: return@forEach
        view.contentDescription = item.title
        TooltipCompat.setTooltipText(view, item.title)
    }
}

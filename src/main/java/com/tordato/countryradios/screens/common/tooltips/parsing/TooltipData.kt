/*
 * Holds tooltip instructions; tabKey builds a home tab highlight exactly as the constructor does.
 */
package com.tordato.countryradios.screens.common.tooltips.parsing

sealed class TooltipData {
    data class HighlightHomeTab(val key: String) : TooltipData() {
        companion object {
            fun tabKey(key: String): HighlightHomeTab = HighlightHomeTab(key)
        }
    }
}

// Stand-in for the ads SDK's anchored adaptive banner size: full screen width, height 15% of it within 50..90 dp.
package com.appgeneration.coreprovider.ads.banners

import android.app.Activity
import android.content.Context
import kotlin.math.roundToInt

class AdSize(val widthDp: Int, val heightDp: Int) {
    fun getHeightInPixels(context: Context): Int = (heightDp * context.resources.displayMetrics.density).roundToInt()
}

fun getAdaptiveBannerSize(activity: Activity): AdSize {
    val metrics = activity.resources.displayMetrics
    val widthDp = (metrics.widthPixels / metrics.density).roundToInt()
    return AdSize(widthDp, (widthDp * 0.15f).roundToInt().coerceIn(50, 90))
}

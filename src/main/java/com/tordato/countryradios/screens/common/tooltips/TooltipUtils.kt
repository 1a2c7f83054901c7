/*
 * Shows a tooltip under an anchor view once, remembering in a boolean preference named by the
 * caller that it has been shown.
 */
package com.tordato.countryradios.screens.common.tooltips

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.tordato.radios.pl.R

object TooltipUtils {

    fun showTooltip(
        activity: Activity,
        message: String,
        @DrawableRes iconRes: Int,
        anchor: View,
        preferenceName: String,
        onClick: () -> Unit
    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        if (prefs.getBoolean(preferenceName, false)) return
        val content = activity.layoutInflater.inflate(R.layout.main_tooltip, null)
        content.findViewById<ImageView>(R.id.main_tooltip_icon).setImageResource(iconRes)
        content.findViewById<TextView>(R.id.main_tooltip_message).text = message
        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // A tap on the tooltip runs onClick first and then closes the popup.
        content.setOnClickListener {
            onClick()
            popup.dismiss()
        }
        // Posted so that it runs after the anchor has been laid out; the flag is written only when
        // the popup really appears, so a finishing activity or a detached anchor leaves the
        // tooltip for a later call.
        anchor.post {
            if (!anchor.isAttachedToWindow || activity.isFinishing) return@post
            prefs.edit { putBoolean(preferenceName, true) }
            popup.showAsDropDown(anchor)
        }
    }
}

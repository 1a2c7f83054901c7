/*
 * Builds and shows a Snackbar with both a yes and a no choice by adding a second button in the
 * Snackbar button style next to the library's own action button, then returns the bar that is
 * already showing.
 */
package com.tordato.countryradios.base.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.snackbar.Snackbar

object SnackbarUtils {

    // A Snackbar has one action; the "no" button is added next to it and dismisses the bar.
    fun showTwoActions(
        view: View,
        message: String,
        duration: Int,
        yesText: String,
        noText: String,
        yesListener: View.OnClickListener,
        noListener: View.OnClickListener
    ): Snackbar {
        val snackbar = Snackbar.make(view, message, duration).setAction(yesText, yesListener)
        // The action button inside the Snackbar's layout; the second button copies its text
        // colours and goes into the same parent.
        val yes = snackbar.view.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        val no = Button(view.context, null, com.google.android.material.R.attr.snackbarButtonStyle).apply {
            text = noText
            setTextColor(yes.textColors)
            setOnClickListener {
                noListener.onClick(it)
                snackbar.dismiss()
            }
        }
        (yes.parent as ViewGroup).addView(no, (yes.parent as ViewGroup).indexOfChild(yes))
        snackbar.show()
        return snackbar
    }
}

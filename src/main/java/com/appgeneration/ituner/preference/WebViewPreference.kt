/*
 * Shows a settings entry that opens a dialog whose only content is a WebView loading the terms
 * page URL from resources; the dialog does nothing when closed, whichever button was pressed.
 */
package com.appgeneration.ituner.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat
import com.tordato.radios.pl.R

class WebViewPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)

class WebViewPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    override fun onCreateDialogView(context: Context): View = WebView(context).apply {
        // Links stay inside the dialog.
        webViewClient = WebViewClient()
        loadUrl(context.getString(R.string.settings_terms_url))
    }

    override fun onDialogClosed(positiveResult: Boolean) {}

    companion object {
        fun newInstance(key: String) = WebViewPreferenceDialogFragmentCompat().apply {
            // PreferenceDialogFragmentCompat finds its preference through the "key" argument, so
            // newInstance must get the preference's key before the fragment is shown.
            arguments = bundleOf("key" to key)
        }
    }
}

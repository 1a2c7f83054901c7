/*
 * Preference whose dialog offers to email support. The positive button opens an email app through
 * mailto, with the support address and the app name as subject. When no email app exists, a toast
 * shows the address instead. Closing the dialog never changes a stored value.
 */
package com.appgeneration.ituner.preference

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat
import com.tordato.radios.pl.R

class SupportPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)

class SupportPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        builder.setMessage(R.string.settings_support_message)
        // Replaces the positive button set by super with one that sends the email.
        builder.setPositiveButton(R.string.settings_support_send) { _, _ -> sendEmail(builder.context) }
    }

    fun sendEmail(context: Context) {
        val email = context.getString(R.string.support_email)
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The address
        // travels in EXTRA_EMAIL instead of the URI.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, email, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Nothing is persisted, whichever button closed the dialog.
     */
    override fun onDialogClosed(positiveResult: Boolean) {}

    companion object {
        fun newInstance(key: String) = SupportPreferenceDialogFragmentCompat().apply {
            arguments = bundleOf("key" to key)
        }
    }
}

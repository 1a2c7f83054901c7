/*
 * List preference carrying per-entry image URLs, edited through the shared single-choice dialog.
 * newInstance passes only the preference key, under the argument name that
 * PreferenceDialogFragmentCompat reads.
 */
package com.appgeneration.ituner.preference

import android.content.Context
import android.util.AttributeSet
import androidx.core.os.bundleOf
import androidx.preference.ListPreference

/** A ListPreference with an image URL per entry. */
class ImageListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    var entryImages: Array<CharSequence?>? = null
}

class ImageListPreferenceDialogFragmentCompat : IconListDialogFragmentCompat() {
    companion object {
        fun newInstance(key: String) = ImageListPreferenceDialogFragmentCompat().apply {
            arguments = bundleOf("key" to key)
        }
    }
}

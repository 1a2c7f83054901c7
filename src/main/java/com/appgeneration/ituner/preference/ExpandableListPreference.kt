/*
 * List preference holding per-entry group and image arrays, plus the dialog fragment that edits it
 * through IconListDialogFragmentCompat.
 */
package com.appgeneration.ituner.preference

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.preference.ListPreference

/** A ListPreference whose entries carry a group (shown before the title) and an image URL. */
class ExpandableListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    var entryImages: Array<CharSequence?>? = null
    /**
     * Indexed like entries. The dialog reads it with getOrNull, so null, short or partly null
     * arrays just show plain entries.
     */
    var entryGroups: Array<CharSequence?>? = null
}

class ExpandableListPreferenceDialogFragmentCompat : IconListDialogFragmentCompat() {
    companion object {
        /**
         * Only the key goes into the arguments, under "key", which PreferenceDialogFragmentCompat
         * reads to find its preference.
         */
        fun newInstance(key: String, @DrawableRes iconRes: Int) =
            ExpandableListPreferenceDialogFragmentCompat().apply { arguments = bundleOf("key" to key) }
    }
}

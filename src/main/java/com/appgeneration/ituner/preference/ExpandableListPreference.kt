package com.appgeneration.ituner.preference

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.preference.ListPreference

/**
 * A ListPreference whose entries are grouped under entryGroups headers. entryImages holds an image
 * URL per entry; the dialog shows the icon given to it instead.
 */
class ExpandableListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    var entryImages: Array<CharSequence?>? = null
    var entryGroups: Array<CharSequence?>? = null
}

class ExpandableListPreferenceDialogFragmentCompat : IconListDialogFragmentCompat() {

    override fun groups() = (preference as ExpandableListPreference).entryGroups

    override fun icon(context: Context, index: Int): Drawable? {
        val iconRes = requireArguments().getInt(ARG_ICON)
        return if (iconRes == 0) null else ContextCompat.getDrawable(context, iconRes)
    }

    companion object {
        private const val ARG_ICON = "icon"

        fun newInstance(key: String, @DrawableRes iconRes: Int) =
            ExpandableListPreferenceDialogFragmentCompat().apply {
                arguments = bundleOf("key" to key, ARG_ICON to iconRes)
            }
    }
}

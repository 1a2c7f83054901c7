package com.appgeneration.ituner.preference

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import androidx.core.os.bundleOf
import androidx.preference.ListPreference

/** A ListPreference with an image (a local file path or file:// URI) per entry. */
class ImageListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    var entryImages: Array<CharSequence?>? = null
}

class ImageListPreferenceDialogFragmentCompat : IconListDialogFragmentCompat() {

    override fun icon(context: Context, index: Int): Drawable? {
        val image = (preference as ImageListPreference).entryImages?.getOrNull(index)?.toString()
        if (image.isNullOrEmpty()) return null
        // Only local files are shown; other URLs give no drawable.
        return Drawable.createFromPath(Uri.parse(image).path ?: image)
    }

    companion object {
        fun newInstance(key: String) = ImageListPreferenceDialogFragmentCompat().apply {
            arguments = bundleOf("key" to key)
        }
    }
}

/*
 * Media session ids: RadioId(42) becomes "radio:42", and parse reverses that. parse returns null
 * for null, for another prefix, or for a part after the prefix that is not a number.
 */
package com.appgeneration.ituner.media.service2.session.mapping

sealed class MediaServiceMediaId {

    abstract fun toMediaSessionId(): String

    data class RadioId(val id: Long) : MediaServiceMediaId() {
        override fun toMediaSessionId(): String = "$PREFIX_RADIO$id"
    }

    companion object {
        private const val PREFIX_RADIO = "radio:"

        fun parse(mediaId: String?): MediaServiceMediaId? {
            if (mediaId == null || !mediaId.startsWith(PREFIX_RADIO)) return null
            return mediaId.removePrefix(PREFIX_RADIO).toLongOrNull()?.let { RadioId(it) }
        }
    }
}

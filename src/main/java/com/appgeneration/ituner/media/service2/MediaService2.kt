/*
 * Plays radio streams by id through a MediaPlayer and reports state on a MediaSessionCompat that
 * browsers connect to. Playback starts either from ACTION_PLAY through play() or from the
 * session's play-from-media-id callback. Both go through playFromMediaId: it looks up the radio,
 * replaces any current player, prepares the stream asynchronously and publishes PLAYING once the
 * stream is ready. At most one player and one equalizer exist at a time. Every error path goes
 * through fail, which releases both and publishes an ERROR state.
 */
package com.appgeneration.ituner.media.service2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.audiofx.Equalizer
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.preference.PreferenceManager
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.radios.pl.R
import timber.log.Timber

class MediaService2 : MediaBrowserServiceCompat() {

    private lateinit var session: MediaSessionCompat
    private var player: MediaPlayer? = null
    /**
     * Bound to the current player's audio session. It is released or replaced whenever the player
     * changes.
     */
    internal var equalizer: Equalizer? = null
    /**
     * Reapplies the preset when the equalizer preference changes, even in the middle of playback.
     */
    private val equalizerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = applyEqualizer()
    }

    override fun onCreate() {
        super.onCreate()
        session = MediaSessionCompat(this, "MediaService2")
        session.setCallback(SessionCallback())
        // Publishing the token lets browser clients build controllers for this session.
        sessionToken = session.sessionToken
        EventsHelper.registerReceiver(this, equalizerReceiver, "com.appgeneration.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A missing extra passes null, which playFromMediaId rejects through fail.
            ACTION_PLAY -> playFromMediaId(intent.getStringExtra(EXTRA_MEDIA_ID))
            ACTION_STOP -> stopPlayback()
        }
        return START_NOT_STICKY
    }

    /**
     * Every client is accepted, and the tree under "root" is always empty. Browsers therefore use
     * the service only to control playback.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot("root", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) =
        result.sendResult(mutableListOf())

    override fun onDestroy() {
        EventsHelper.unregisterReceiver(this, equalizerReceiver)
        releasePlayer()
        session.release()
        super.onDestroy()
    }

    private fun playFromMediaId(mediaId: String?) {
        // Only "radio:<number>" ids are accepted. Anything else, or a radio that is not in the
        // database, goes to fail, which also stops the current stream.
        val id = MediaServiceMediaId.parse(mediaId) as? MediaServiceMediaId.RadioId
        val radio = id?.let { Radio.get(MyApplication.instance.daoSession, it.id) }
        if (radio == null) return fail("Unknown media id: $mediaId")
        // The old stream stops only after the new radio has been found.
        releasePlayer()
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, radio.mediaID)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, radio.title)
                .build()
        )
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        // A new MediaPlayer already has an audio session, so the stored preset is attached before
        // preparing.
        applyEqualizer()
        mediaPlayer.setOnPreparedListener {
            it.start()
            setState(PlaybackStateCompat.STATE_PLAYING)
            // A radio is added to recents only after its stream has actually started.
            UserSelectedEntityQueries.addRecent(this, MyApplication.instance.daoSession, UserSelectedEntity.MediaType.RADIO, radio.id)
            EventsHelper.sendEvent(this, "com.appgeneration.mytuner.events.PLAYABLE_START_SUCCESS")
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            fail("Playback error ($what, $extra)")
            // Returning true marks the error as handled, so MediaPlayer does not also call a
            // completion listener.
            true
        }
        try {
            mediaPlayer.setDataSource(radio.streamURL)
            // Returns at once. Success and failure arrive later through the listeners above, while
            // a bad URL can throw here and go to fail.
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            fail("Cannot open stream ${radio.streamURL}: ${e.message}")
        }
    }

    private fun stopPlayback() {
        releasePlayer()
        setState(PlaybackStateCompat.STATE_STOPPED)
        // Ends the started state. If browsers are still bound, the service keeps running until
        // they unbind.
        stopSelf()
    }

    private fun fail(message: String) {
        Timber.w(message)
        releasePlayer()
        setState(PlaybackStateCompat.STATE_ERROR, message)
    }

    /** Puts the stored preset ("-1": off) on the player's audio session. */
    private fun applyEqualizer() {
        equalizer?.release()
        equalizer = null
        val audioSession = player?.audioSessionId ?: return
        // The preference holds a preset index as text; e.g. "3" selects preset 3 and "-1" leaves
        // the equalizer off. The stored text must parse as a short.
        val preset = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_eq), "-1")!!.toShort()
        if (preset < 0) return
        // Priority 0 on the player's audio session. The previous equalizer was released above, so
        // only one is ever attached.
        equalizer = Equalizer(0, audioSession).apply {
            usePreset(preset)
            enabled = true
        }
    }

    private fun releasePlayer() {
        // The equalizer is released first because it is bound to the player's audio session.
        equalizer?.release()
        equalizer = null
        player?.release()
        player = null
    }

    private fun setState(state: Int, error: String? = null) {
        // Live streams have no position, so the position is reported as unknown, with speed 1.
        val builder = PlaybackStateCompat.Builder().setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
        if (error != null) builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error)
        session.setPlaybackState(builder.build())
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) = playFromMediaId(mediaId)

        override fun onPause() {
            val mediaPlayer = player ?: return
            // While the stream is still preparing, isPlaying is false, so only the published state
            // changes.
            if (mediaPlayer.isPlaying) mediaPlayer.pause()
            setState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onStop() = stopPlayback()
    }

    companion object {
        const val ACTION_PLAY = "com.appgeneration.ituner.media.service2.ACTION_PLAY"
        const val ACTION_STOP = "com.appgeneration.ituner.media.service2.ACTION_STOP"
        const val EXTRA_MEDIA_ID = "EXTRA_MEDIA_ID"

        /**
         * Starts the service if needed. onStartCommand then routes the id to playFromMediaId.
         */
        fun play(context: Context, mediaId: String) {
            context.startService(
                Intent(context, MediaService2::class.java).setAction(ACTION_PLAY).putExtra(EXTRA_MEDIA_ID, mediaId)
            )
        }

        fun stop(context: Context) {
            context.startService(Intent(context, MediaService2::class.java).setAction(ACTION_STOP))
        }
    }
}

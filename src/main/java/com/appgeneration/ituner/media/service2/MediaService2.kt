package com.appgeneration.ituner.media.service2

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.media.MediaBrowserServiceCompat
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.radios.pl.R
import timber.log.Timber

/**
 * Plays radio streams with Android's MediaPlayer behind a media session. While playing it runs in
 * the foreground with a notification.
 */
class MediaService2 : MediaBrowserServiceCompat() {

    private lateinit var session: MediaSessionCompat
    private var player: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSessionCompat(this, "MediaService2")
        session.setCallback(SessionCallback())
        sessionToken = session.sessionToken
        setState(PlaybackStateCompat.STATE_NONE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> playFromMediaId(intent.getStringExtra(EXTRA_MEDIA_ID), intent.extras)
            ACTION_STOP -> stopPlayback()
        }
        return START_NOT_STICKY
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(ROOT_ID, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        if (parentId != ROOT_ID) {
            result.sendResult(mutableListOf())
            return
        }
        val items = Radio.getAll(MyApplication.instance.daoSession).map { radio ->
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(radio.mediaID)
                .setTitle(radio.title)
                .setIconUri(radio.imageURL?.let { Uri.parse(it) })
                .build()
            MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }
        result.sendResult(items.toMutableList())
    }

    override fun onDestroy() {
        releasePlayer()
        session.release()
        super.onDestroy()
    }

    private fun playFromMediaId(mediaId: String?, extras: Bundle?) {
        Timber.d("play %s, source %s", mediaId, extras?.getString(EXTRA_STATISTICS))
        val id = MediaServiceMediaId.parse(mediaId) as? MediaServiceMediaId.RadioId
        val radio = id?.let { Radio.get(MyApplication.instance.daoSession, it.id) }
        if (radio == null) {
            fail("Unknown media id: $mediaId")
            return
        }
        releasePlayer()
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, radio.mediaID)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, radio.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, radio.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, radio.imageURL)
                .build()
        )
        session.isActive = true
        setState(PlaybackStateCompat.STATE_BUFFERING)
        showPlaybackNotification(radio)
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        mediaPlayer.setOnPreparedListener {
            it.start()
            setState(PlaybackStateCompat.STATE_PLAYING)
            val daoSession = MyApplication.instance.daoSession
            UserSelectedEntityQueries.addRecent(this, daoSession, UserSelectedEntity.MediaType.RADIO, radio.id)
            EventsHelper.sendEvent(this, EVENT_PLAYABLE_START_SUCCESS)
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            fail("Playback error ($what, $extra)")
            true
        }
        try {
            mediaPlayer.setDataSource(radio.streamURL)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            fail("Cannot open stream ${radio.streamURL}: ${e.message}")
        }
    }

    private fun stopPlayback() {
        releasePlayer()
        setState(PlaybackStateCompat.STATE_STOPPED)
        session.isActive = false
        stopSelf()
    }

    private fun fail(message: String) {
        Timber.w(message)
        releasePlayer()
        setState(PlaybackStateCompat.STATE_ERROR, message)
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun setState(state: Int, error: String? = null) {
        val builder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
            )
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
        if (error != null) builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error)
        session.setPlaybackState(builder.build())
    }

    private fun showPlaybackNotification(radio: Radio) {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.playback_channel_name))
                .build()
        )
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(radio.title)
            .setContentIntent(launch)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.sessionToken))
            .build()
        try {
            // A started service stays alive after clients unbind.
            startService(Intent(this, MediaService2::class.java))
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // Android refuses these starts from the background; playback goes on.
            Timber.w(e, "Foreground start refused")
        }
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) = playFromMediaId(mediaId, extras)

        override fun onPlay() {
            val mediaPlayer = player ?: return
            if (session.controller.playbackState?.state != PlaybackStateCompat.STATE_PAUSED) return
            mediaPlayer.start()
            setState(PlaybackStateCompat.STATE_PLAYING)
        }

        override fun onPause() {
            val mediaPlayer = player ?: return
            if (mediaPlayer.isPlaying) mediaPlayer.pause()
            setState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onStop() = stopPlayback()
    }

    companion object {
        const val ACTION_PLAY = "com.appgeneration.ituner.media.service2.ACTION_PLAY"
        const val ACTION_STOP = "com.appgeneration.ituner.media.service2.ACTION_STOP"
        const val EXTRA_MEDIA_ID = "EXTRA_MEDIA_ID"
        private const val EXTRA_STATISTICS = "tordato.STATISTICS"
        private const val EVENT_PLAYABLE_START_SUCCESS = "com.appgeneration.mytuner.events.PLAYABLE_START_SUCCESS"
        private const val ROOT_ID = "root"
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 4201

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

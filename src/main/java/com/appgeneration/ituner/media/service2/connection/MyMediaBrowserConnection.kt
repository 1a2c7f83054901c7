/*
 * Binds to a media browser service and turns its session into a MediaControllerCompat, passing
 * controller callbacks on to every data listener. connect starts the asynchronous bind. On
 * success, a controller is built from the session token, the connection listener is told, and
 * every data listener at once receives the current metadata and playback state. Suspension or
 * disconnect unregisters the callback, clears the controller and notifies the connection listener.
 */
package com.appgeneration.ituner.media.service2.connection

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

class MyMediaBrowserConnection(private val context: Context, serviceClass: Class<*>) {

    interface ConnectionListener {
        fun onConnected(mediaController: MediaControllerCompat)
        fun onDisconnected()
    }

    interface DataListener {
        fun onMetadataChanged(metadata: MediaMetadataCompat?)
        fun onPlaybackStateChanged(state: PlaybackStateCompat?)
    }

    /**
     * Holds a single listener; setting another replaces it.
     */
    private var connectionListener: ConnectionListener? = null
    /**
     * Nothing removes entries from this list, so listeners stay for the object's lifetime, and a
     * listener added twice is called twice.
     */
    private val dataListeners = mutableListOf<DataListener>()

    /** Null while disconnected. */
    var mediaController: MediaControllerCompat? = null
        private set

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            dataListeners.forEach { it.onMetadataChanged(metadata) }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            dataListeners.forEach { it.onPlaybackStateChanged(state) }
        }
    }

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The session token is only valid while connected, which is guaranteed inside
            // onConnected.
            val controller = MediaControllerCompat(context, mediaBrowser.sessionToken)
            controller.registerCallback(controllerCallback)
            mediaController = controller
            connectionListener?.onConnected(controller)
            // Listeners learn the current state right away.
            controllerCallback.onMetadataChanged(controller.metadata)
            controllerCallback.onPlaybackStateChanged(controller.playbackState)
        }

        override fun onConnectionSuspended() {
            releaseController()
        }
    }

    /**
     * Built during construction with connectionCallback, which must therefore be declared and
     * initialized above this line, or null would be passed.
     */
    private val mediaBrowser: MediaBrowserCompat =
        MediaBrowserCompat(context, ComponentName(context, serviceClass), connectionCallback, null)

    fun setConnectionListener(listener: ConnectionListener) {
        connectionListener = listener
    }

    fun addMediaControllerListener(listener: DataListener) {
        dataListeners.add(listener)
    }

    fun connect() {
        mediaBrowser.connect()
    }

    fun disconnect() {
        mediaBrowser.disconnect()
        // Runs even if no connection was ever made, and the listener still gets onDisconnected.
        releaseController()
    }

    private fun releaseController() {
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        connectionListener?.onDisconnected()
    }
}

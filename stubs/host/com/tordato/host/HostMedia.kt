// Stand-in for the device's media-session system service: Robolectric's sessions drop the commands that
// controllers send, so these shadows hand them, and the session's metadata, to the app's session as the system would.
package com.tordato.host

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

@Implements(MediaSession::class)
class HostMediaSession : ShadowMediaSession() {
    @Implementation
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        // One static callback serves every session and the handler is ignored; Android keeps one
        // per session and calls it on that handler's thread.
        HostMediaSession.callback = callback
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        HostMediaSession.metadata = metadata
    }

    companion object {
        var callback: MediaSession.Callback? = null
        var metadata: MediaMetadata? = null
    }
}

@Implements(MediaController::class)
class HostMediaController : ShadowMediaController() {
    @Implementation
    public override fun getMetadata(): MediaMetadata? = HostMediaSession.metadata
}

@Implements(MediaController.TransportControls::class)
class HostTransportControls {
    @Implementation
    fun playFromMediaId(mediaId: String, extras: Bundle?) = HostMediaSession.callback?.onPlayFromMediaId(mediaId, extras)

    @Implementation
    fun play() = HostMediaSession.callback?.onPlay()

    @Implementation
    fun pause() = HostMediaSession.callback?.onPause()

    @Implementation
    fun stop() = HostMediaSession.callback?.onStop()
}

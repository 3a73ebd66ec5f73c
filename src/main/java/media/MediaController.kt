/*
 * Connects a screen to PodcastService through a MediaBrowserCompat and republishes the session's
 * playback state as a flow. create must run before start or stop, because both use the lateinit
 * browser that create builds. On connection a MediaControllerCompat is attached. Its callback
 * pushes each non-null state into a StateFlow and into a subclass hook, which
 * MiniPlayerMediaController uses to show or hide the mini player.
 */
package media

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import host.MiniPlayerListener
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** A screen's link to the app's media service (PodcastService), connected while it is started. */
interface MediaController {
    fun create()
    fun start()
    fun stop()
    fun destroy()
    fun mediaBrowser(): MediaBrowserCompat
    /** The service session's playback states (PlaybackStateCompat), the latest first. */
    fun playbackFlow(): Flow<Any>
}

/** A media controller that shows and hides its screen's mini player as playback goes. */
interface MiniPlayerCapable

open class BrowserMediaController(private val context: Context) : MediaController {
    private lateinit var browser: MediaBrowserCompat
    private var controller: MediaControllerCompat? = null
    /**
     * Starts with an empty PlaybackStateCompat so collectors get a value before the service
     * connects; the StateFlow keeps only the latest state.
     */
    private val playback = MutableStateFlow<Any>(PlaybackStateCompat.Builder().build())
    private val callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let { playback.value = it; onPlaybackState(it) }
        }
    }

    override fun create() {
        val service = ComponentName(context, PodcastService::class.java)
        browser = MediaBrowserCompat(context, service, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                controller = MediaControllerCompat(context, browser.sessionToken).also {
                    it.registerCallback(callback)
                    // Pushes the session's current state at once, because the registered callback
                    // alone would report only later changes.
                    callback.onPlaybackStateChanged(it.playbackState)
                }
                this@BrowserMediaController.onConnected()
            }
        }, null)
    }

    override fun start() = browser.connect()

    override fun stop() {
        controller?.unregisterCallback(callback)
        // Cleared so a repeated stop does not unregister again; each connection builds a new
        // controller.
        controller = null
        browser.disconnect()
    }

    override fun destroy() = Unit
    override fun mediaBrowser() = browser
    override fun playbackFlow(): Flow<Any> = playback

    protected open fun onConnected() = Unit
    protected open fun onPlaybackState(state: PlaybackStateCompat) = Unit
}

/** Podcasts on: the mini player connects with the service, shows while playing, hides when stopped. */
class MiniPlayerMediaController(context: Context, private val listener: MiniPlayerListener) :
    BrowserMediaController(context), MiniPlayerCapable {

    override fun onConnected() = listener.onMiniPlayerFragmentConnected()

    override fun onPlaybackState(state: PlaybackStateCompat) = when (state.state) {
        // Buffering counts as playing, so the mini player appears as soon as playback starts
        // loading. Paused and other states leave it as it is.
        PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> listener.showMiniPlayerAnimated()
        PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED -> listener.hidePlaybackControls()
        else -> Unit
    }
}

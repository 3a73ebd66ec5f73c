package host

import android.support.v4.media.MediaBrowserCompat
import kotlinx.coroutines.flow.Flow

/** The screen that holds the mini player: shows and hides it as playback goes. */
interface MiniPlayerListener {
    fun hidePlaybackControls()
    fun showMiniPlayer()
    fun showMiniPlayerAnimated()
    fun onMiniPlayerFragmentConnected()
}

/** Where the mini player finds the media service and its playback states. */
interface PlaybackHost {
    fun getMediaBrowser(): MediaBrowserCompat
    fun getPlaybackFlow(): Flow<Any>
}

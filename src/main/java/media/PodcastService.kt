/*
 * A MediaBrowserServiceCompat that owns one MediaSessionCompat from onCreate to onDestroy and
 * exposes its token for clients' controllers. Browsing lists nothing: every client gets the same
 * root and an empty child list.
 */
package media

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.MediaBrowserServiceCompat
import android.support.v4.media.session.MediaSessionCompat

/** The app's media service: one session whose playback the screens' mini players follow. */
class PodcastService : MediaBrowserServiceCompat() {
    private lateinit var session: MediaSessionCompat

    override fun onCreate() {
        super.onCreate()
        session = MediaSessionCompat(this, "podcasts")
        // Connecting clients receive this token and build their controllers from it.
        sessionToken = session.sessionToken
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot("podcasts", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) = result.sendResult(mutableListOf())

    override fun onDestroy() {
        session.release()
        super.onDestroy()
    }
}

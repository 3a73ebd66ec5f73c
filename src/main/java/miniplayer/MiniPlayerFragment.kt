/*
 * A fragment that displays the host activity's playback state and drives the media session's
 * transport controls. It reads state from the PlaybackHost's flow for as long as its view lives.
 * It gets its controller only once onPlaybackConnected runs, and until then the play button does
 * nothing.
 */
package miniplayer

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jaltevio.main.R
import host.PlaybackHost
import kotlinx.coroutines.launch

/** The mini player: what the media service plays, and a button that plays or pauses it. */
class MiniPlayerFragment : Fragment(R.layout.fragment_mini_player) {
    private var controller: MediaControllerCompat? = null
    /**
     * Mirrors the latest state, and only STATE_PLAYING counts, so while buffering or paused the
     * button offers play.
     */
    private var isPlaying = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btnMiniPlayerPlay).setOnClickListener {
            // Toggles according to the cached state; with no controller yet, the tap is dropped.
            controller?.transportControls?.run { if (isPlaying) pause() else play() }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity() as PlaybackHost).getPlaybackFlow().collect { state ->
                isPlaying = (state as? PlaybackStateCompat)?.state == PlaybackStateCompat.STATE_PLAYING
                view.findViewById<Button>(R.id.btnMiniPlayerPlay)
                    .setText(if (isPlaying) R.string.mini_player_pause else R.string.mini_player_play)
            }
        }
    }

    /** The media service connected: the player controls its session and shows its title. */
    fun onPlaybackConnected() {
        // Returns quietly when the fragment is detached or its activity is not a PlaybackHost.
        val browser = (activity as? PlaybackHost)?.getMediaBrowser() ?: return
        controller = MediaControllerCompat(requireContext(), browser.sessionToken)
        view?.findViewById<TextView>(R.id.tvMiniPlayerTitle)?.text =
            controller?.metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    }

    companion object {
        fun newInstance() = MiniPlayerFragment()
    }
}

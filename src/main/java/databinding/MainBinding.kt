/*
 * Looks up the main screen's views once, right after activity_main is inflated, and keeps them as
 * typed fields. The private constructor means instances come only from inflate, which passes in
 * the inflated root. Every other field is then found under that root, and the two included layouts
 * are wrapped in their own small holders.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.jaltevio.main.R

/** The views of layout/activity_main (and of the two layouts it includes). */
class MainBinding private constructor(val root: CoordinatorLayout) {
    val clMain: CoordinatorLayout = root
    /**
     * Assigning a platform-typed result to a non-null property is checked, so a missing id fails
     * here with a NullPointerException.
     */
    val ablMain: AppBarLayout = root.findViewById(R.id.ablMain)
    val bnvMain: BottomNavigationView = root.findViewById(R.id.bnvMain)
    val pbMainMyPrivacy: ProgressBar = root.findViewById(R.id.pbMainMyPrivacy)
    val includeMainTopic = TopicButtonBinding(root.findViewById(R.id.includeMainTopic))
    val mcvPodcastsMiniPlayer = MiniPlayerCardBinding(root.findViewById(R.id.mcvPodcastsMiniPlayer))

    /** layout/main_topic_button: its root is the button. */
    class TopicButtonBinding(val btnTopicNewArticles: MaterialButton)

    /** layout/podcast_mini_player: its root is the card, the mini player's container. */
    class MiniPlayerCardBinding(val mcvMiniPlayer: MaterialCardView)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            MainBinding(inflater.inflate(R.layout.activity_main, null, false) as CoordinatorLayout)
    }
}

/*
 * Fills in the followed content base fragment with the app's presenter, navigation and device
 * config, plus the empty-state texts and animation.
 */
package com.jaltevio.discover.ui.followedcontent

import android.content.Context
import com.airbnb.lottie.LottieAnimationView
import com.jaltevio.main.App
import discover.R

/** The discover tab's list of what the user follows: topics, tags and authors. */
internal class FollowedTopicsFragment : FollowedContentFragment() {

    /**
     * It is resolved through the context on each read, so it works only while the fragment is
     * attached.
     */
    private val app get() = requireContext().applicationContext as App

    /**
     * Lazy, so one presenter serves the fragment across view recreations and is disposed only in
     * onDestroy.
     */
    override val presenter: FollowedContentPresenter by lazy { app.followedContentPresenter() }

    override val emptyStateText: String
        get() = getString(R.string.discover_followed_empty_title)

    override val emptyStateMessageRes = R.string.discover_followed_empty_message

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // These are set in onAttach, so they are in place before the fragment's views are created.
        navigation = app.navigation
        deviceConfig = app.deviceConfig
    }

    override fun showEmptyAnimation(animation: LottieAnimationView) {
        animation.contentDescription = emptyStateText
        animation.setAnimation(R.raw.followed_empty)
        animation.playAnimation()
    }

    override fun onDestroy() {
        presenter.dispose()
        super.onDestroy()
    }
}

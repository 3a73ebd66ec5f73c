/*
 * Tracker implementations that log each call as a Firebase event through
 * FirebaseAnalyticsRepository; the page view, bookmark, topic and sign-in trackers also update the
 * shared ChartbeatManager record. Page views and a topic's load call trackView, which replaces the
 * recorded view and zeroes its engaged count. Bookmarks, topic clicks, scroll depth and sign-ins
 * call userInteracted, which adds one to that count, and closing a topic calls userLeftView. Where
 * both are touched, Firebase is called first.
 */
package app.analytics.firebase

import android.os.Bundle
import androidx.core.os.bundleOf
import app.analytics.api.AnalyticsTracker
import app.analytics.api.ConsentTracker
import app.analytics.api.ErrorTracker
import app.analytics.api.EventTracker
import app.analytics.api.ExperimentTracker
import app.analytics.api.PageViewTracker
import app.analytics.api.ScrollDepth
import app.analytics.api.SessionTracker
import app.analytics.api.ShortcutTracker
import app.analytics.api.TopicTracker
import app.analytics.api.UserTracker
import app.analytics.chartbeat.ChartbeatManager
import app.model.UserInfo
import com.google.firebase.analytics.FirebaseAnalytics.Event
import com.google.firebase.analytics.FirebaseAnalytics.Param

/**
 * TOPIC is both the parameter key for a topic's key and, in trackTopicLoaded, the screen name
 * itself; CODE is shared by the HTTP error page view and the sign-in error event.
 */
private const val TOPIC = "topic"
private const val CODE = "code"

/** The article screen's pages: each is a screen view in Firebase and the page Chartbeat sees. */
class PageViewTrackerImpl(
    private val firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
    private val chartbeatManager: ChartbeatManager
) : PageViewTracker {

    override fun trackGenericError(articleId: String, url: String) = pageView("article_error", articleId, "url" to url)

    override fun trackNotFound(articleId: String) = pageView("article_not_found", articleId)

    /**
     * A null code still goes into the bundle, as a null entry under "code". The "error" value is
     * the throwable's simple class name, not its message, so two IOExceptions with different
     * messages log alike.
     */
    override fun trackHttpError(articleId: String, throwable: Throwable, code: Int?) =
        pageView("article_http_error", articleId, CODE to code, "error" to throwable.javaClass.simpleName)

    /**
     * The url itself becomes both the item id and Chartbeat's view id, with "external_link" as the
     * title.
     */
    override fun trackExternalLink(url: String) = pageView("external_link", url)

    /**
     * Screen name and item id are put first and the extras after, so an extra with either key
     * would replace it, since a Bundle keeps one value per key.
     */
    private fun pageView(screen: String, viewId: String, vararg params: Pair<String, Any?>) {
        firebaseAnalyticsRepository.logEvent(
            Event.SCREEN_VIEW,
            bundleOf(Param.SCREEN_NAME to screen, Param.ITEM_ID to viewId, *params)
        )
        // Replaces whatever view Chartbeat last recorded and resets its engaged count to 0; the
        // screen name is passed as the title.
        chartbeatManager.trackView(viewId, screen)
    }
}

/** Bookmarks: events in Firebase, interactions with the page Chartbeat sees. */
class EventTrackerImpl(
    private val firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
    private val chartbeatManager: ChartbeatManager
) : EventTracker {

    override fun trackBookmarkAdded(topicKey: String, articleId: String, isPuzzle: Boolean) =
        bookmark("bookmark_added", topicKey, articleId, isPuzzle)

    override fun trackBookmarkRemoved(topicKey: String, articleId: String, isPuzzle: Boolean) =
        bookmark("bookmark_removed", topicKey, articleId, isPuzzle)

    private fun bookmark(name: String, topicKey: String, articleId: String, isPuzzle: Boolean) {
        firebaseAnalyticsRepository.logEvent(name, bundleOf(TOPIC to topicKey, Param.ITEM_ID to articleId, "is_puzzle" to isPuzzle))
        // Counts toward whatever view is recorded, whatever its key; with none recorded, getInt
        // falls back to 0, so the count becomes 1.
        chartbeatManager.userInteracted()
    }
}

/** A topic's screen: its load is the page Chartbeat sees, closing it leaves that page. */
class TopicTrackerImpl(
    private val firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
    private val chartbeatManager: ChartbeatManager
) : TopicTracker {

    /**
     * Firebase sees the fixed screen name "topic" with the key as a parameter, while Chartbeat
     * gets the key as view id and the readable title.
     */
    override fun trackTopicLoaded(topicKey: String, title: String) {
        firebaseAnalyticsRepository.logEvent(Event.SCREEN_VIEW, bundleOf(Param.SCREEN_NAME to TOPIC, TOPIC to topicKey))
        chartbeatManager.trackView(topicKey, title)
    }

    /**
     * The event has no parameters; userLeftView removes the view id, title and engaged count but
     * keeps the stored account.
     */
    override fun trackClose() {
        firebaseAnalyticsRepository.logEvent("topic_close", Bundle())
        chartbeatManager.userLeftView()
    }

    override fun trackArticleClick(topicKey: String, articleId: String, detailsType: String) =
        interaction(Event.SELECT_CONTENT, topicKey, Param.ITEM_ID to articleId, Param.CONTENT_TYPE to detailsType)

    override fun trackTagClick(topicKey: String, tagName: String) = interaction("tag_click", topicKey, "tag" to tagName)

    override fun trackSectionClick(topicKey: String, section: String) =
        interaction("section_click", topicKey, "section" to section)

    /**
     * The enum's percent is logged as an Int, for example SCROLL_75_PERCENT gives percent = 75 and
     * SCROLL_NONE gives 0.
     */
    override fun trackScrollDepth(topicKey: String, scrollDepth: ScrollDepth) =
        interaction("scroll_depth", topicKey, "percent" to scrollDepth.percent)

    private fun interaction(name: String, topicKey: String, vararg params: Pair<String, Any?>) {
        firebaseAnalyticsRepository.logEvent(name, bundleOf(TOPIC to topicKey, *params))
        chartbeatManager.userInteracted()
    }
}

/** Shortcuts used. */
class ShortcutTrackerImpl(private val firebaseAnalyticsRepository: FirebaseAnalyticsRepository) : ShortcutTracker {

    /**
     * Only Firebase hears of a shortcut; the Chartbeat record is untouched.
     */
    override fun trackTopicOpened(topicKey: String) =
        firebaseAnalyticsRepository.logEvent("shortcut_topic_opened", bundleOf(TOPIC to topicKey))
}

/**
 * Sign-in events for Firebase, each carrying the advertising id the tracker was made with; a
 * sign-in or registration is also an interaction with the page Chartbeat sees.
 */
class CompositeAnalyticsTracker(
    private val firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
    private val chartbeatManager: ChartbeatManager,
    private val advertisingId: String
) : AnalyticsTracker {

    override fun trackSsoError(code: Int) = log("sso_error", CODE to code)

    override fun trackSsoSuccess(user: UserInfo, source: String) = signedIn(Event.LOGIN, user, source)

    override fun trackRegistration(customer: UserInfo, source: String) = signedIn(Event.SIGN_UP, customer, source)

    override fun trackLoginStarted() = log("login_started")

    override fun trackLoginError(message: String?) = log("login_error", "message" to message)

    /**
     * LOGIN for a sign-in and SIGN_UP for a registration; both carry the user id and the source as
     * the method.
     */
    private fun signedIn(name: String, user: UserInfo, source: String) {
        log(name, "user_id" to user.userId, Param.METHOD to source)
        chartbeatManager.userInteracted()
    }

    /**
     * Every sign-in event starts with advertising_id, fixed when the tracker was built; a later
     * pair with that key would replace it.
     */
    private fun log(name: String, vararg params: Pair<String, Any?>) =
        firebaseAnalyticsRepository.logEvent(name, bundleOf("advertising_id" to advertisingId, *params))
}

class UserTrackerImpl(firebaseAnalyticsRepository: FirebaseAnalyticsRepository, chartbeatManager: ChartbeatManager) :
    UserTracker

class ConsentTrackerImpl(firebaseAnalyticsRepository: FirebaseAnalyticsRepository) : ConsentTracker

class SessionTrackerImpl(firebaseAnalyticsRepository: FirebaseAnalyticsRepository) : SessionTracker

class ExperimentTrackerImpl(firebaseAnalyticsRepository: FirebaseAnalyticsRepository) : ExperimentTracker

class ErrorTrackerImpl(firebaseAnalyticsRepository: FirebaseAnalyticsRepository) : ErrorTracker

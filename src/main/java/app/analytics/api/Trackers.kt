package app.analytics.api

import app.model.UserInfo

/** Page views of the article screen: its error pages and the external links it opens. */
interface PageViewTracker {
    fun trackGenericError(articleId: String, url: String)
    fun trackNotFound(articleId: String)
    fun trackHttpError(articleId: String, throwable: Throwable, code: Int?)
    fun trackExternalLink(url: String)
}

/** Bookmarks added and removed on a topic page. */
interface EventTracker {
    fun trackBookmarkAdded(topicKey: String, articleId: String, isPuzzle: Boolean)
    fun trackBookmarkRemoved(topicKey: String, articleId: String, isPuzzle: Boolean)
}

/** A topic's screen: loaded, closed, and what is clicked or scrolled on it. */
interface TopicTracker {
    fun trackTopicLoaded(topicKey: String, title: String)
    fun trackClose()
    fun trackArticleClick(topicKey: String, articleId: String, detailsType: String)
    fun trackTagClick(topicKey: String, tagName: String)
    fun trackSectionClick(topicKey: String, section: String)
    fun trackScrollDepth(topicKey: String, scrollDepth: ScrollDepth)
}

/** Shortcuts used. */
interface ShortcutTracker {
    fun trackTopicOpened(topicKey: String)
}

/** Sign-in: started, failed, succeeded, and registrations. */
interface AnalyticsTracker {
    fun trackSsoError(code: Int)
    fun trackSsoSuccess(user: UserInfo, source: String)
    fun trackRegistration(customer: UserInfo, source: String)
    fun trackLoginStarted()
    fun trackLoginError(message: String?)
}

interface UserTracker

interface ConsentTracker

interface SessionTracker

interface ExperimentTracker

interface ErrorTracker

/** How far down a topic page the user has scrolled, in steps. */
enum class ScrollDepth(val percent: Int) {
    SCROLL_NONE(0),
    SCROLL_10_PERCENT(10),
    SCROLL_25_PERCENT(25),
    SCROLL_75_PERCENT(75),
    SCROLL_90_PERCENT(90),
    SCROLL_100_PERCENT(100)
}

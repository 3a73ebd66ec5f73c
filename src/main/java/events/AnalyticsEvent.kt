package events

import android.content.Intent
import model.Article

sealed class AnalyticsEvent {
    data class ArticleLoadedEvent(val article: Article) : AnalyticsEvent()

    data class ArticleErrorEvent(val articleId: String, val throwable: Throwable) : AnalyticsEvent()

    /** An article's contents were processed, or it was [skipped]. */
    data class ArticleProcessed(val articleId: String, val skipped: Boolean) : AnalyticsEvent()

    /** A request for [id] (an author bio) succeeded, or failed with [error]. */
    data class AuthorBioResult(val id: String?, val error: Throwable? = null) : AnalyticsEvent()

    /** An activity's result, handed on by the main screen. */
    data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : AnalyticsEvent()

    /** A screen was shown or acted on. */
    data class Screen(val name: ScreenName) : AnalyticsEvent()

    enum class ScreenName { TOPIC_DETAIL }

    sealed class TopicEvent : AnalyticsEvent() {
        data class TopicUpdated(val topicKey: String, val reload: Boolean) : TopicEvent()

        data class Skipped(val topicKey: String, val reload: Boolean) : TopicEvent()
    }
}

package page

import android.content.Intent
import com.arkivanov.mvikotlin.core.store.Store
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Tag
import com.jaltevio.domain.model.Topic
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import page.TopicStore.Label
import page.TopicStore.ViewIntent
import page.TopicStore.ViewState
import teaser.ArticleWrapper
import teaser.TeaserItem

/** A topic page's store: its teasers, what the page asks of it, and what it tells the page to do. */
interface TopicStore : Store<ViewIntent, ViewState, Label> {

    sealed class ViewIntent {
        /** A popular tag teaser's article clicked: opened (a puzzle: played). */
        data class PopularTagArticleClick(val wrapper: ArticleWrapper) : ViewIntent()

        /** An article's bookmark clicked. */
        data class BookmarkClick(val wrapper: ArticleWrapper) : ViewIntent()

        /** An article teaser clicked: opened, or its tag with tap-tag teasers on. */
        data class TeaserClick(val wrapper: ArticleWrapper) : ViewIntent()

        /** An activity result handed to the page. */
        data class ActivityResult(val data: Intent?) : ViewIntent()

        /** A tag opened from [topicKey]'s page. */
        data class MoreArticlesClick(val tag: Tag, val topicKey: String) : ViewIntent()

        /** An article's comments clicked: the article opened. */
        data class CommentsClick(val wrapper: ArticleWrapper) : ViewIntent()

        /** A puzzle's bookmark clicked; [position]: the teaser's position. */
        data class PuzzleBookmarkClick(val wrapper: ArticleWrapper, val position: Int) : ViewIntent()

        /** An article's tag clicked, on the teasers of [topicKey]. */
        data class TagClick(val topicKey: String, val wrapper: ArticleWrapper) : ViewIntent()

        data class ScrollDepthIntent(val percentageViewed: Int) : ViewIntent()

        /** Refresh the page, keeping its adverts. */
        object Refresh : ViewIntent()

        /** The page is shown again: adverts resumed. */
        object Resume : ViewIntent()

        /** The page is gone: adverts destroyed. */
        object Destroy : ViewIntent()

        /** The page is left: adverts paused, and refreshed on return when the topic is stale. */
        object Pause : ViewIntent()

        /** The news digest asked for. */
        object OpenNewsDigest : ViewIntent()
    }

    /** [teasers] hold the loaded adverts in their slots; [newArticles]: the last refresh changed the articles. */
    data class ViewState(
        val topicKey: String,
        val topic: Topic? = null,
        val teasers: List<TeaserItem> = emptyList(),
        val adverts: List<TeaserItem>? = null,
        val popularTagTeaser: TeaserItem.PopularTagTeaser? = null,
        val fromPullToRefresh: Boolean = false,
        val newArticles: Boolean = false
    )

    sealed class Label {
        object NavigateToNewsDigestAction : Label()
        data class OpenArticleAction(val detailsType: String, val article: ArticleUi) : Label()
        object UserLoggedInAction : Label()
        data class PuzzleAction(val url: String?, val link: String?) : Label()
        data class OpenTopicArticleAction(val wrapper: ArticleWrapper, val topic: Topic) : Label()
        data class SsoLogin(val origin: SsoEventOrigin) : Label()
        data class OpenTopicTagAction(val tag: Tag, val topicKey: String) : Label()
        data class BookmarkedAction(val detailsType: String) : Label()
        data class PuzzleBookmarkedAction(val detailsType: String, val payload: Int) : Label()
        data class ForwardAction(val data: Intent?) : Label()
        object RefreshAction : Label()
    }
}

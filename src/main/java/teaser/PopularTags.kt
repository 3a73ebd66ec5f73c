package teaser

import android.view.View
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Tag

/** A click on the popular tags teaser's [index]th article, on [source]. */
class ArticleClickEvent(private val source: View, private val index: Int) {
    fun source() = source
    fun index() = index
}

/** What the popular tags teaser reports; [position]: the teaser's place in the list. */
sealed class PopularTagsEvent {
    data class BookmarkClick(val source: View, val position: Int, val article: ArticleUi, val index: Int) : PopularTagsEvent()
    data class CommentsClick(val source: View, val position: Int, val article: ArticleUi) : PopularTagsEvent()
    data class MoreArticlesClick(val view: View, val position: Int, val topicKey: String, val tag: Tag) : PopularTagsEvent()
    data class TagClick(val source: View, val position: Int, val topicKey: String, val article: ArticleUi) : PopularTagsEvent()
    data class TeaserClick(val source: View, val position: Int, val article: ArticleUi) : PopularTagsEvent()
}

/** What the popular tags teaser shows. */
interface PopularTagsState {
    /** A tag, its topic and its articles. */
    interface Loaded {
        fun topicKey(): String
        fun tag(): Tag
        fun articles(): List<ArticleUi>
    }
}

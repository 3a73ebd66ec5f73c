package teaser

import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Tag

/** One item of a topic page's teaser list. */
sealed class TeaserItem {
    /** An article; its bookmark shows as set only to a signed-in user. */
    data class Article(val article: ArticleUi, val isSignedIn: Boolean) : TeaserItem()

    /** A slot for an advert, filled by a [LoadedAdvert] once one loads. */
    object Advert : TeaserItem()

    data class LoadedAdvert(val advert: adverts.Advert) : TeaserItem()

    /** The page's most common tag, its topic and its other articles; empty while it has none. */
    data class PopularTagTeaser(
        val tag: Tag? = null,
        val topicKey: String? = null,
        val articles: List<ArticleUi> = emptyList()
    ) : TeaserItem(), PopularTagsState.Loaded {
        fun isEmpty(): Boolean = articles.isEmpty()

        override fun topicKey(): String = topicKey!!

        override fun tag(): Tag = tag!!

        override fun articles(): List<ArticleUi> = articles
    }
}

/** An article as a click hands it on; [detailsType]: what was clicked ([TEASER], [POPULAR_TAG], [COMMENTS]). */
data class ArticleWrapper(val article: ArticleUi, val detailsType: String) {
    companion object {
        const val TEASER = "teaser"
        const val POPULAR_TAG = "popular_tag"
        const val COMMENTS = "comments"
    }
}

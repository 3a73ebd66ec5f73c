/*
 * Declares the article data operations the screens use. Reads and writes are offered as Rx results
 * (Single for reads, Completable for writes) or as plain calls. Contents are looked up by an
 * ArticleProcessedEvent key of topic and article id.
 */
package repository

import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Content
import com.jaltevio.domain.model.PhotoGalleryContentType
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import model.Article
import model.ArticleProcessedEvent

/** The articles, their contents and the topics' article lists, as the screens reach them. */
interface ArticleRepository {
    /**
     * Returns a Disposable, so the caller owns the started work and can cancel it.
     */
    fun processContentNow(currentTopicKey: String, articleUi: ArticleUi): Disposable

    fun fetchInstagramEmbed(key: ArticleProcessedEvent, instagramId: String): Single<String>

    fun markArticleViewed(articleId: String): Completable

    fun observeArticle(articleId: String): Single<Article>

    /**
     * A plain call rather than an Rx one, and it may return null, so the caller must handle a
     * missing article.
     */
    fun getArticleByOwnerUrl(articleId: String, articleOwnerUrl: String): ArticleUi?

    fun getStoredArticleCount(): Long

    /** The stored podcast episodes. */
    fun observePodcastArticles(): Single<List<ArticleUi>>

    fun filterExistingIds(articlesIds: List<String>): Pair<List<ArticleUi>, List<String>>

    fun observeContentsForParent(key: ArticleProcessedEvent, parentId: String): Single<List<Content>>

    fun invalidateTopic(topicKey: String): Completable

    fun observeSolriRa(topicKey: String, count: Int): Single<List<ArticleUi>>

    fun loadArticle(articleId: String)

    fun setBookmarked(articleIds: List<String>, isBookmarked: Boolean): Completable

    /** Drops the cached lists of the topics holding the articles, and tells their screens. */
    fun invalidateTopicsForArticles(articleIds: List<String>): Completable

    fun getGalleryType(contentTableId: String): Single<PhotoGalleryContentType>

    fun observeContentsByKey(key: ArticleProcessedEvent): Single<List<Content>>

    fun observeSolriRaByKey(topicKey: String): Single<List<ArticleUi>>
}

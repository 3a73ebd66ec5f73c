/*
 * Serves article, topic-list and content data by delegating to helpers, data stores and the
 * request manager, implementing ArticleRepository. Helper reads are wrapped in Single.fromCallable
 * and writes in Completable.fromAction, so they run only when subscribed. Marking an article
 * viewed sets its read flag first, then deletes every cached topic list holding that article and
 * emits a TopicUpdated analytics event for each. Immediate processing cancels the queued job for
 * the article's content identifier and runs the remote processor on the io scheduler. A fetched
 * Instagram embed invalidates the cached content for its article.
 */
package news.article

import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Content
import com.jaltevio.domain.model.PhotoGalleryContentType
import content.ContentIdentifier
import content.ContentTypeHelper
import content.PhotoGalleryContentTypeHelper
import datastore.ArticleContentDataStore
import datastore.TopicArticlesDataStore
import events.Analytics
import events.AnalyticsEvent
import helper.ArticleHelper
import io.reactivex.Completable
import io.reactivex.Single
import jobs.ContentJobManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import model.ArticleProcessedEvent
import app.article.ArticleRequestManager
import app.article.InstagramEmbedRepository
import app.article.RemoteContentProcessor
import app.article.RemoteContentProcessorInput
import repository.ArticleRepository
import schedulers.SchedulerProvider

class ArticleAccessor(
    private val articleRequestManager: ArticleRequestManager,
    private val solriRaDataStore: TopicArticlesDataStore,
    private val articleContentDataStore: ArticleContentDataStore,
    private val articleHelper: ArticleHelper,
    private val contentTypeHelper: ContentTypeHelper,
    private val photoGalleryContentTypeHelper: PhotoGalleryContentTypeHelper,
    private val instagramEmbedRepository: InstagramEmbedRepository,
    private val tmJobManager: ContentJobManager,
    private val remoteContentProcessor: RemoteContentProcessor,
    private val schedulerProvider: SchedulerProvider
) : ArticleRepository {

    /**
     * `run` returns the Disposable from subscribe, and nothing here disposes it; contentId must
     * parse as a Long or toLong throws before any job is cancelled.
     */
    override fun processContentNow(currentTopicKey: String, articleUi: ArticleUi) = run {
        Logger.log("[$currentTopicKey] Empty content in db, running job ASAP: ${articleUi.id}")

        val dataKey: ContentIdentifier = ContentIdentifier(
            articleUi.contentId.toLong(),
            ArticleHelper.PREFIX
        )

        // Cancels the job tagged with the same identifier before processing the content directly.
        tmJobManager.cancelJob(dataKey.jobTag)

        remoteContentProcessor.process(
            RemoteContentProcessorInput(
                currentTopicKey,
                articleUi.id,
                dataKey
            )
        ).subscribeOn(schedulerProvider.io())
            .subscribe({
                Logger.log("[$currentTopicKey] Immediate processing completed: ${articleUi.id}")
            }, Throwable::printStackTrace)
    }

    /**
     * A null topicKey or articleId on the event is passed on as an empty string.
     */
    override fun fetchInstagramEmbed(key: ArticleProcessedEvent, instagramId: String) =
        instagramEmbedRepository.fetchEmbed(
            key.topicKey ?: "",
            key.articleId ?: "",
            instagramId
        ).doOnSuccess {
            // Runs only on success, so a failed fetch leaves cached content untouched and its
            // error reaches the subscriber.
            invalidate(key)
        }


    /**
     * concatArray subscribes in order: topics are invalidated only after setRead completes, and a
     * throwing setRead skips invalidation.
     */
    override fun markArticleViewed(articleId: String): Completable = Completable.concatArray(
        setArticleReadCompletable(articleId),
        invalidateTopicsForArticle(articleId)
    )

    private fun invalidate(key: ArticleProcessedEvent) {
        articleContentDataStore.invalidate(key)
    }

    // Drops every cached topic that contains the given article
    private fun invalidateTopicsForArticle(articleId: String) =
        Completable.fromAction {
            // For a store of {"a": [x, y], "b": [z]} and articleId y, only entry "a" matches, so
            // "a" is deleted and notified; the store is read each time the action runs.
            solriRaDataStore.getAll().asSequence()
                .filter { (_, value) -> value.map { it.id }.contains(articleId) }
                .map { (key, _) -> key }.constrainOnce().forEach {
                    deleteSolriRa(it)
                    notifyTopicUpdated(it)
                }
        }

    private fun setArticleReadCompletable(articleId: String): Completable =
        Completable.fromAction { articleHelper.setRead(articleId, true) }

    fun deleteSolriRa(topicKey: String) {
        solriRaDataStore.delete(topicKey)
    }

    // Emits the topic update event from a new coroutine
    private fun notifyTopicUpdated(topicKey: String) {
        // Each call builds a fresh scope on the main dispatcher and keeps no reference to it, so
        // the launched coroutine is never cancelled from here.
        CoroutineScope(Dispatchers.Main).launch {
            Analytics.track(AnalyticsEvent.TopicEvent.TopicUpdated(topicKey, false))
        }
    }

    /**
     * Yields the topicKey of each matching article, not the store's map key, and keeps repeats:
     * ids [x, y] both under topic "a" yield "a" twice.
     */
    private fun findTopicKeysForArticles(articleIds: List<String>): Sequence<String> =
        solriRaDataStore.getAll().values.flatten().asSequence()
            .filter { it.id in articleIds }
            .map { it.topicKey }
            .constrainOnce()


    override fun observeArticle(articleId: String) =
        articleRequestManager.getArticle(articleId)

    override fun getArticleByOwnerUrl(articleId: String, articleOwnerUrl: String) =
        articleHelper.getArticle(articleId, articleOwnerUrl)

    override fun getStoredArticleCount() =
        articleHelper.getArticleCount()

    /**
     * Reads once when subscribed; later changes are not emitted.
     */
    override fun observePodcastArticles(): Single<List<ArticleUi>> =
        Single.fromCallable { articleHelper.getPodcastArticles() }

    override fun filterExistingIds(articlesIds: List<String>) =
        articleHelper.getArticlesAndMissingIds(articlesIds)

    override fun observeContentsForParent(
        key: ArticleProcessedEvent,
        parentId: String
    ): Single<List<Content>> =
        Single.fromCallable {
            contentTypeHelper.getContents(
                key.topicKey ?: "",
                key.articleId ?: "",
                parentId
            )
        }

    /**
     * Deletion and the analytics event both happen only on subscription.
     */
    override fun invalidateTopic(topicKey: String): Completable =
        Completable
            .fromAction {
                deleteSolriRa(topicKey)
                notifyTopicUpdated(topicKey)
            }

    override fun observeSolriRa(topicKey: String, count: Int): Single<List<ArticleUi>> =
        Single.fromCallable { articleHelper.getArticlesByTopic(topicKey, count) }

    override fun loadArticle(articleId: String) {
        articleRequestManager.loadArticle(articleId)
    }

    override fun setBookmarked(articleIds: List<String>, isBookmarked: Boolean): Completable =
        Completable.fromAction { articleHelper.setBookmarked(articleIds, isBookmarked) }

    override fun invalidateTopicsForArticles(articleIds: List<String>) =
        Completable.fromAction {
            // Topic keys are computed inside the action, so they reflect the store at subscription
            // time, and a repeated key is deleted and notified again.
            findTopicKeysForArticles(articleIds).forEach {
                deleteSolriRa(it)
                notifyTopicUpdated(it)
            }
        }

    override fun getGalleryType(contentTableId: String): Single<PhotoGalleryContentType> =
        Single.fromCallable { photoGalleryContentTypeHelper.getGalleryWith(contentTableId) }

    /**
     * Returns the data store's Single as is, with no scheduler applied here.
     */
    override fun observeContentsByKey(key: ArticleProcessedEvent): Single<List<Content>> =
        articleContentDataStore.load(key)

    override fun observeSolriRaByKey(topicKey: String) =
        solriRaDataStore.load(topicKey)
}

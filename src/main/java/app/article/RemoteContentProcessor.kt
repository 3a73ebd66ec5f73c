/*
 * Copies an article's cached serialised response into the content tables inside one SQLite
 * transaction, then records the outcome. process stores the article's keys in instance fields and
 * checks the cache. When an entry exists, it reads the entry, deletes the article's topic links,
 * and saves each kept included item in position order through the mapper and type helpers, adding
 * gallery images and Instagram embeds. On success the cache entry is removed and the article is
 * marked processed, and a missing entry is reported the same way. A failure while saving rolls
 * back every write, marks the article skipped and updates the topic status, with analytics events
 * reporting each outcome.
 */
package app.article

import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Pair
import com.jaltevio.news.remote.model.ArticleResponseDto
import com.jaltevio.news.remote.model.content.ArticleContentDto
import com.jaltevio.news.remote.model.content.ContentEmbedDto
import com.jaltevio.news.remote.model.content.ContentFactboxDto
import com.jaltevio.news.remote.model.content.ContentGalleryDto
import com.jaltevio.news.remote.model.content.ContentIgnoredDto
import com.jaltevio.news.remote.model.content.ContentImageDto
import com.jaltevio.news.remote.model.content.ContentInstagramDto
import com.jaltevio.news.remote.model.content.ContentLiveEventDto
import com.jaltevio.news.remote.model.content.ContentParagraphDto
import com.jaltevio.news.remote.model.content.ContentPodcastDto
import com.jaltevio.news.remote.model.content.ContentTweetDto
import com.jaltevio.news.remote.model.content.ContentVideoDto
import cache.ArticleContentCache
import cache.ArticleContentCacheException
import content.ContentIdentifier
import content.ContentRecord
import content.ContentTypeHelper
import content.GalleryImageContentTypeHelper
import content.PhotoGalleryContentTypeHelper
import database.MirrorDatabaseHelper
import datastore.ArticleContentDataStore
import datastore.TopicArticlesDataStore
import events.Analytics
import events.AnalyticsEvent
import helper.ArticleHelper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.CrashlyticsLogger
import logging.Logger
import mapping.ContentMapper
import model.ArticleProcessedEvent
import model.ContentType

/**
 * Keeps the current article's keys in lateinit fields that process overwrites and the deferred
 * steps read only when they run, so one instance should not run two articles' chains at once.
 */
class RemoteContentProcessor(
    private val mirrorDatabaseHelper: MirrorDatabaseHelper,
    private val articleHelper: ArticleHelper,
    private val instagramEmbedRepository: InstagramEmbedRepository,
    private val photoGalleryContentTypeHelper: PhotoGalleryContentTypeHelper,
    private val galleryImageContentTypeHelper: GalleryImageContentTypeHelper,
    private val contentTypeHelper: ContentTypeHelper,
    private val contentMapper: ContentMapper,
    private val articleContentCache: ArticleContentCache,
    private val articleContentDataStore: ArticleContentDataStore,
    private val solriRaDataStore: TopicArticlesDataStore,
    private val crashlyticsLogger: CrashlyticsLogger
) {

    /**
     * Set by process before anything reads it; reading it before the first process call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topicKey: String
    private lateinit var articleId: String
    /**
     * Its prefixedId keys the cache entry, while its numeric id goes to the mapper params and to
     * the skip marking.
     */
    private lateinit var articleTableId: ContentIdentifier

    /**
     * Writes the cached serialised content of the given article into the content tables.
     */
    fun process(input: RemoteContentProcessorInput): Completable {
        // Assigned before the chain is built because every later step, error handlers included,
        // reads these fields rather than the input.
        topicKey = input.topicKey
        articleId = input.articleId
        articleTableId = input.articleTableId

        // Fetched when process is called, not when the Completable is subscribed; this one handle
        // carries the transaction and every write.
        val db = mirrorDatabaseHelper.writableDatabase

        // fromCallable defers the cache lookup until subscription, and a thrown exception becomes
        // an error of the returned Completable.
        return Single.fromCallable { isArticleCached(db) }
            .flatMapCompletable { isCached -> onCacheChecked(db, isCached) }
    }

    private fun onCacheChecked(db: SQLiteDatabase, cached: Boolean): Completable {
        // No cache entry means there is nothing to write, so the article is reported as processed
        // and no transaction is opened.
        if (!cached) {
            handleAlreadyProcessed()
            return Completable.complete()
        }

        // Wraps the topic-link delete and all inserts in one transaction, committed only when every
        // item is saved; doFinally ends it on completion, error and disposal.
        return processSerialisedContent(db)
            .doOnSubscribe { db.beginTransaction() }
            .doOnComplete { db.setTransactionSuccessful() }
            .doFinally { endTransaction(db) }
    }

    private fun endTransaction(db: SQLiteDatabase) {
        // Not marked successful on an error, so nothing written is committed; an item's error has
        // already ended it.
        if (db.inTransaction()) db.endTransaction()
    }

    /**
     * Saves each kept included content of the response together with its position.
     */
    private fun processIncludedContent(db: SQLiteDatabase, articleResponse: ArticleResponseDto): Completable =
        Observable.fromIterable(articleResponse.included)
            .filter { content -> isContentKept(content) }
            .zipWith(Observable.range(0, Integer.MAX_VALUE)) { content, position -> Pair(content, position) }
            .flatMapCompletable { processIndexedContent(db, it) }

    /**
     * Positions arrive numbered over kept items only, so an ignored item leaves no gap: included
     * [paragraph, ignored, image] saves the paragraph at 0 and the image at 1. Because the
     * position travels with the item, the stored order does not depend on when each inner
     * Completable finishes.
     */
    private fun processIndexedContent(
        db: SQLiteDatabase,
        indexedContent: Pair<ArticleContentDto, Int>
    ): Completable {
        val content = indexedContent.first
        val contentPosition = indexedContent.second
        return processContent(db, content, contentPosition)
    }

    /**
     * Topic links are deleted only after the read succeeds and inside the open transaction, so a
     * failed read leaves them untouched and a failed save rolls their deletion back.
     */
    private fun processSerialisedContent(db: SQLiteDatabase): Completable =
        readSerialisedContent(db)
            .doOnSuccess { clearTopicLinks(db) }
            .flatMapCompletable { onContentRead(db, it) }

    /**
     * The success and failure hooks sit on the inner save stream only, so a failed cache read
     * reaches neither onContentProcessed nor onContentError and the article is not marked skipped.
     */
    private fun onContentRead(
        db: SQLiteDatabase,
        articleResponse: ArticleResponseDto
    ): Completable =
        processIncludedContent(db, articleResponse)
            .doOnComplete { onContentProcessed(db) }
            .doOnError { onContentError(db, it) }

    /** The transaction is rolled back first, so the skip marking in onError is kept. */
    private fun onContentError(db: SQLiteDatabase, throwable: Throwable) {
        endTransaction(db)
        onError(throwable)
    }

    /**
     * Runs from the inner doOnComplete, before the outer setTransactionSuccessful, so the cache
     * removal through db happens while the transaction is still open.
     */
    private fun onContentProcessed(db: SQLiteDatabase) {
        onSuccess(db)
    }

    /**
     * Reads with the same prefixed id that isArticleCached checks.
     */
    private fun readSerialisedContent(db: SQLiteDatabase): Single<ArticleResponseDto> =
        Single.fromCallable { articleContentCache.read(db, articleTableId.prefixedId) }
            .doOnError { onReadError(it) }

    private fun onReadError(throwable: Throwable) {
        // An ArticleContentCacheException is reported like a missing entry. The error still
        // propagates, because doOnError only observes it, and any other exception passes on with
        // no status change.
        if (throwable is ArticleContentCacheException) handleAlreadyProcessed()
    }

    private fun isArticleCached(db: SQLiteDatabase) =
        articleContentCache.contains(db, articleTableId.prefixedId)


    /**
     * The cache entry is removed first, and only then are the status stored and the event tracked.
     */
    private fun onSuccess(database: SQLiteDatabase) {
        clearCachedContent(database)
        storeArticleStatus()
        notifyUi(false)
    }

    /**
     * Shared by the missing-entry and cache-read-failure paths; unlike onSuccess, it leaves the
     * cache untouched.
     */
    private fun handleAlreadyProcessed() {
        Logger.log("Job already processed, stopping now articleId[$articleId], tableId[${articleTableId.prefixedId}]")
        storeArticleStatus()
        notifyUi(false)
    }

    private fun onError(e: Throwable) {
        // The message carries the topic, server id and prefixed id, and the wrapping exception
        // keeps the original throwable as its cause.
        val errorMessage = "Skipped article: topic=$topicKey originServerArticleId=$articleId articleId.prefixed_id= ${articleTableId.prefixedId} error: ${e.message}"
        Logger.log(errorMessage)
        crashlyticsLogger.logException(Exception(errorMessage, e))

        markArticleSkipped()
        // Only this outcome stores the topic status; the other outcomes store the article status.
        storeTopicStatus()
        notifyUi(true)

        // Launched in a fresh scope on Dispatchers.Default, so this event and the one from
        // notifyUi are fire-and-forget, with no ordering between them and no cancellation tied to
        // this processor.
        CoroutineScope(Dispatchers.Default).launch {
            Analytics.track(AnalyticsEvent.TopicEvent.Skipped(topicKey, false))
        }
    }

    private fun clearCachedContent(database: SQLiteDatabase) {
        articleContentCache.remove(database, articleTableId.prefixedId)
    }

    private fun storeArticleStatus() {
        articleContentDataStore.update(ArticleProcessedEvent(topicKey, articleId))
    }

    private fun storeTopicStatus() {
        solriRaDataStore.update(topicKey)
    }

    private fun markArticleSkipped() {
        articleHelper.markArticleSkipped(articleTableId.id.toString(), topicKey)
    }

    /**
     * Tracks only an ArticleProcessed analytics event; skipped is true only when called from
     * onError.
     */
    private fun notifyUi(skipped: Boolean) {
        CoroutineScope(Dispatchers.Default).launch {
            Analytics.track(AnalyticsEvent.ArticleProcessed(articleId, skipped))
        }
    }

    /**
     * The returned identifier becomes the parent id passed to saveGalleryContent.
     */
    private fun saveContent(
        db: SQLiteDatabase,
        articleContentDto: ArticleContentDto,
        order: Int
    ): ContentIdentifier = saveContentRecord(db, articleContentDto, order)

    /**
     * concatArray runs the gallery step before the Instagram step, and each completes at once for
     * content of another type; an error in the first means the second never runs.
     */
    private fun saveContentAndExtras(
        db: SQLiteDatabase,
        articleContentDto: ArticleContentDto,
        order: Int,
        contentId: ContentIdentifier
    ) =
        Completable.concatArray(
            saveGalleryContent(db, articleContentDto, order, contentId),
            saveInstagramContent(db, articleContentDto)
        )

    /**
     * The record is stored first so its identifier exists before any gallery row refers to it; an
     * exception here fails the whole article.
     */
    private fun processContent(
        db: SQLiteDatabase,
        articleContentDto: ArticleContentDto,
        order: Int
    ): Completable =
        Single.fromCallable { saveContent(db, articleContentDto, order) }
            .flatMapCompletable { saveContentAndExtras(db, articleContentDto, order, it) }

    private fun saveContentRecord(
        db: SQLiteDatabase,
        articleContentDto: ArticleContentDto,
        order: Int
    ): ContentIdentifier {
        // An invalid item throws here, before mapping, which aborts the remaining items and rolls
        // back the transaction.
        validateContent(articleContentDto, order)
        // Save content
        val contentRecord = mapContent(articleContentDto, topicKey, articleId, articleTableId, order)
        return contentTypeHelper.storeRecord(db, contentRecord)
    }

    /**
     * Saves photo gallery and associated image records to the DB.
     *
     * @param contentId ID of the saved content record that the gallery belongs to.
     * @param order Ordinal of the gallery within the article.
     */
    private fun saveGalleryContent(
        db: SQLiteDatabase,
        articleContentDto: ArticleContentDto,
        order: Int,
        contentId: ContentIdentifier
    ): Completable {
        // Matched by the type string rather than the class. The cast runs inside fromAction, so a
        // mismatch ends as an error of this Completable.
        if (!ContentType.PHOTO_GALLERY.isType(articleContentDto.type)) {
            return Completable.complete()
        }
        return Completable.fromAction {
            val photoGalleryContent = articleContentDto as ContentGalleryDto
            // Stored under the content record's id and the article position; the returned id
            // becomes the parent of the image rows.
            val galleryTableId = photoGalleryContentTypeHelper.storeGallery(
                db,
                photoGalleryContent,
                contentId,
                order
            )
            galleryImageContentTypeHelper.storeIncluded(
                photoGalleryContent.included,
                galleryTableId
            )
        }
    }

    private fun saveInstagramContent(db: SQLiteDatabase, articleContentDto: ArticleContentDto): Completable {
        if (!ContentType.INSTAGRAM.isType(articleContentDto.type)) {
            return Completable.complete()
        }

        val instagramContent = articleContentDto as ContentInstagramDto
        val instagramId = instagramContent.instagramId
        // A null or empty Instagram id skips the embed fetch without failing the article.
        if (TextUtils.isEmpty(instagramId)) return Completable.complete()

        // ignoreElement discards whatever the repository returns, so only completion matters; an
        // error fails the article.
        return instagramEmbedRepository.getEmbed(db, topicKey, articleId, instagramId).ignoreElement()
    }

    private fun validateContent(content: ArticleContentDto, pos: Int) {
        // isValid decides, and the message names the kept-item position, for example pos=1 for the
        // second kept item.
        if (!content.isValid()) {
            throw IllegalStateException(
                "[$topicKey:$articleId] Invalid content at pos=$pos, $content"
            )
        }
    }

    private fun isContentKept(content: ArticleContentDto): Boolean {
        // Dropped before positions are assigned, so ignored items never count toward the order.
        if (content is ContentIgnoredDto) {
            Logger.log(
                "[%s][%s] Skipping ignored content: %s",
                topicKey,
                articleId,
                content.data.kind
            )
            return false
        }
        return true
    }

    /**
     * Dispatches on the runtime class. Any subtype not listed, ContentIgnoredDto included, reaches
     * the else branch and throws IllegalArgumentException, though isContentKept removes ignored
     * items first.
     */
    private fun mapContent(
        content: ArticleContentDto,
        topicKey: String,
        articleId: String,
        articleTableId: ContentIdentifier,
        order: Int
    ): ContentRecord {

        // Passes the numeric table id as a string, not the prefixed id that keys the cache.
        val mapperArgs = ContentMapper.Params(
            topicKey,
            articleId,
            articleTableId.id.toString(),
            order
        )

        return when (content) {
            is ContentParagraphDto -> contentMapper.mapParagraph(mapperArgs, content)
            is ContentImageDto -> contentMapper.mapImage(mapperArgs, content)
            is ContentVideoDto -> contentMapper.mapVideo(mapperArgs, content)
            is ContentGalleryDto -> contentMapper.mapGallery(mapperArgs, content)
            is ContentTweetDto -> contentMapper.mapTweet(mapperArgs, content)
            is ContentInstagramDto -> contentMapper.mapInstagram(mapperArgs, content)
            is ContentEmbedDto ->contentMapper.mapEmbed(mapperArgs, content)
            is ContentLiveEventDto -> contentMapper.mapLiveEvent(mapperArgs, content)
            is ContentPodcastDto ->contentMapper.mapPodcast(mapperArgs, content)
            is ContentFactboxDto -> contentMapper.mapFactbox(mapperArgs, content)
            else ->  throw IllegalArgumentException("Unknown content type: $content")
        }
    }

    /**
     * Keyed by the server article id and topic key, not the table id; it runs once per successful
     * read, before any item is saved.
     */
    private fun removeArticleFromTopic(db: SQLiteDatabase) =
        contentTypeHelper.delete(db, articleId, topicKey)

    private fun clearTopicLinks(db: SQLiteDatabase) = removeArticleFromTopic(db)

}

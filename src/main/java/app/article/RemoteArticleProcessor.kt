/*
 * Validates a fetched article and writes it to local storage unless its checksum matches the one
 * already known. After validation, an unchanged article only has its topic position refreshed and
 * its pending flag removed. A changed article gets a content identifier, its lead media stored by
 * concrete DTO type, its response cached and a content worker enqueued. Storage failures are
 * logged and swallowed, so the returned Completable completes whether or not anything was written.
 * ArticleInput bundles the database, topic, index, response, per-topic flag lists and known
 * checksums these steps read, and the flag lists are mutated in place on the refresh path.
 */
package app.article

import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import cache.ArticleContentCache
import com.jaltevio.news.data.jobs.ArticleContentWorker
import com.jaltevio.news.remote.model.ArticleResponseDto
import com.jaltevio.news.remote.model.content.ArticleContentDto
import com.jaltevio.news.remote.model.content.ContentGalleryDto
import com.jaltevio.news.remote.model.content.ContentImageDto
import com.jaltevio.news.remote.model.content.ContentPodcastDto
import com.jaltevio.news.remote.model.content.ContentVideoDto
import flavor.FlavorConfig
import helper.ArticleHelper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import jobs.ContentJobManager
import mapping.ContentMapper
import content.ContentIdentifier
import content.ContentTypeHelper
import content.GalleryImageContentTypeHelper
import content.PhotoGalleryContentTypeHelper
import helper.ArticleFlags
import timber.log.Timber
import topic.TopicArticleFetcher

class RemoteArticleProcessor(
  private val articleHelper: ArticleHelper,
  private val contentTypeHelper: ContentTypeHelper,
  private val photoGalleryContentTypeHelper: PhotoGalleryContentTypeHelper,
  private val galleryImageContentTypeHelper: GalleryImageContentTypeHelper,
  private val mapper: ContentMapper,
  private val contentJobManager: ContentJobManager,
  private val articleContentCache: ArticleContentCache,
  private val flavorConfig: FlavorConfig
) {

  /**
   * The single dummy item only gives the filter something to test at subscription; when validation
   * fails nothing reaches flatMapCompletable and the Completable completes without storing.
   */
  fun process(input: ArticleInput): Completable =
    Observable.just(Integer.MIN_VALUE)
      .filter { validateArticle(input) }
      .flatMapCompletable { storeArticleSafely(input) }

  /**
   * Checks run in order and stop at the first failure, which is logged: id and type, supported
   * type, podcast setting, then the three date strings; e.g. a news article with an empty
   * publishedDate passes the first three checks and is rejected at the dates.
   */
  private fun validateArticle(input: ArticleInput): Boolean {
    val (data, contents) = input.articleResponseDto
    val contentType = data.type
    val articleId = data.id
    val articleSize = contents.size

    // A non-positive id or an empty type is rejected.
    if (articleId <= 0 || TextUtils.isEmpty(contentType)) {
      Timber.d(ArticleSizeException(input.topicKey, input.articleRequestUrl, articleId, contentType, articleSize))
      return false
    }

    if (!isSupportedContentType(contentType)) {
      Timber.d(ContentProcessingException(input.topicKey, input.articleRequestUrl, articleId, contentType))
      return false
    }

    if (!isPodcastEnabled() && "podcast" == contentType) {
      Timber.w("Podcasts disabled, ignoring article: %s", articleId)
      return false
    }

    val attr = data.attributes
    val fields = arrayOf("lastModifiedDate" to attr.lastModifiedDate, "publishedDate" to attr.publishedDate, "createdDate" to attr.createdDate)
    for ((name, field) in fields) {
      if (TextUtils.isEmpty(field)) {
        Timber.d(MissingFieldException(input.topicKey, input.articleRequestUrl, articleId, name))
        return false
      }
    }
    return true
  }

  private fun isPodcastEnabled(): Boolean {
    return flavorConfig.isPodcastsEnabled()
  }

  /**
   * onErrorComplete turns any failure from storeArticle, including an unknown lead-media type,
   * into completion, so one bad article never errors the caller's stream.
   */
  private fun storeArticleSafely(input: ArticleInput): Completable =
    storeArticle(input)
      .doOnError { t -> logError(input, t) }
      .onErrorComplete()

  private fun logError(input: ArticleInput, t: Throwable) {
    Timber.e(t, "[%s][%s]: ArticleId=%s", input.topicKey, input.index, input.articleResponseDto.data.id.toString())
  }

  private fun storeArticle(input: ArticleInput): Completable {
    val articleId = input.articleResponseDto.data.id.toString()

    return if (isChecksumUnchanged(input, articleId)) {
      refreshTopicEntry(articleId, input)

    } else {
      buildArticle(articleId, input)
    }
  }

  /**
   * A missing entry or empty stored checksum becomes an empty string, so with no entry an article
   * whose new checksum is "abc" compares "" to "abc" and is rebuilt.
   */
  private fun isChecksumUnchanged(input: ArticleInput, articleId: String): Boolean {
    val idHash = input.contentHashes[articleId]
    val lastChecksum = if (idHash != null && !TextUtils.isEmpty(idHash.second))
      idHash.second
    else ""
    val newChecksum = input.articleResponseDto.data.attributes.checksum

    return lastChecksum == newChecksum
  }

  /**
   * Unchanged articles are not rewritten: only their position in the topic is updated and their
   * flag for this topic is consumed from the shared map.
   */
  private fun refreshTopicEntry(articleId: String, input: ArticleInput): Completable {
    return Completable.fromAction {
      articleHelper.setArticlePosition(input.db, articleId, input.topicKey, input.index)

      val articleFlags = input.flagsList[input.topicKey]
      removeFlag(articleFlags, articleId, input.topicKey)
    }
  }

  /**
   * fromCallable defers the flag lookup until subscription, so an exception from it errors this
   * Completable, which storeArticleSafely then logs and completes.
   */
  private fun buildArticle(articleId: String, input: ArticleInput): Completable {
    return Single.fromCallable { buildArticleFlags(articleId, input) }
      .flatMapCompletable { articleFlags: ArticleFlags ->
        processArticle(input, articleFlags)
      }
  }

  /**
   * Edits the caller's list in place and removes only the first entry matching both article id and
   * topic key; a null list, meaning the topic is absent from the map, is ignored.
   */
  private fun removeFlag(articleFlags: MutableList<ArticleFlags>?, articleId: String, topicKey: String) {
    if (articleFlags == null) return
    val iter = articleFlags.iterator()
    while (iter.hasNext()) {
      val flag = iter.next()
      val flagTopicKey = flag.topicKey
      if (flag.articleId == articleId && flagTopicKey == topicKey) {
        iter.remove()
        break
      }
    }
  }

  /**
   * Flags are searched across every topic's list, not just input.topicKey; with no match a default
   * flag for this topic with both markers false is used, otherwise the first match wins even when
   * matches disagree.
   */
  private fun buildArticleFlags(articleId: String, input: ArticleInput): ArticleFlags {
    val flags = findFlagsForArticle(articleId, input.flagsList)
    checkFlagConsistency(flags)
    return if (flags.isEmpty()) {
      ArticleFlags(null, input.topicKey, articleId, false, false)

    } else {
      flags[0]
    }
  }

  /**
   * Keeps the first flag seen for each distinct isPrimary and isSecondary value, so a size above
   * one means the matches disagree; e.g. one primary and one non-primary flag give two entries and
   * a debug log. Nothing is thrown or changed.
   */
  private fun checkFlagConsistency(flags: List<ArticleFlags>) {
    val distinctPrimaryFlags = ArrayList<ArticleFlags?>()
    val seenPrimary: MutableSet<Boolean> = HashSet<Boolean>()
    for (original in flags) {
      if (seenPrimary.add(original.isPrimary)) {
        distinctPrimaryFlags.add(original)
      }
    }

    val distinctSecondaryFlags = ArrayList<ArticleFlags?>()
    val seenSecondary: MutableSet<Boolean> = HashSet<Boolean>()
    for (original in flags) {
      if (seenSecondary.add(original.isSecondary)) {
        distinctSecondaryFlags.add(original)
      }
    }

    if (distinctPrimaryFlags.size > 1 || distinctSecondaryFlags.size > 1) {
      Timber.d(IllegalStateException("Inconsistent flags: $flags"))
    }
  }

  private fun processArticle(input: ArticleInput, articleFlags: ArticleFlags): Completable {
    return Completable.fromAction {
      val articleDto = input.articleResponseDto.data
      // The identifier must exist first, because its id parents the lead media, its prefixed id keys
      // the cache, and the worker job carries it.
      val contentIdentifier = articleHelper.buildContentIdentifier(
        input.db,
        articleDto,
        input.topicKey,
        input.index,
        articleFlags.isPrimary,
        articleFlags.isSecondary
      )

      // store leadMedia
      val leadMedia = articleDto.attributes.leadMedia
      // An exception here skips the cache write and the worker job below, after the identifier has
      // already been built.
      storeContent(input, articleDto.id.toString(), contentIdentifier, leadMedia)

      // store the article in the cache
      articleContentCache.cacheArticle(input.db, input.articleResponseDto, contentIdentifier.prefixedId)

      // schedule the content worker for this article
      val job = ArticleContentWorker.create(input.topicKey, articleDto.id.toString(), contentIdentifier, true)
      contentJobManager.enqueue(job)
    }
  }

  // --- Helper methods ---
  private fun findFlagsForArticle(articleId: String, flagsList: Map<String, List<ArticleFlags>>): List<ArticleFlags> {
    // Flattens all topic lists and keeps entries for this article; blockingGet returns
    // synchronously because the sources are in-memory iterables.
    return Observable.fromIterable(flagsList.values)
      .flatMap { v -> Observable.fromIterable(v) }
      .filter { f -> articleId == f.articleId }
      .toList()
      .blockingGet()
  }

  private fun storeContent(input: ArticleInput, articleId: String?, identifier: ContentIdentifier, dto: ArticleContentDto?) {
    // Articles without lead media store no content.
    if (dto == null) {
      return
    }
    // The identifier's id, as a string, becomes the parent of the mapped content record.
    val params = ContentMapper.Params(input.topicKey, articleId, identifier.id.toString(), -1)

    when (dto) {
      is ContentImageDto -> {
        // stores an image
        val contentImage = mapper.mapImage(params, dto)
        contentTypeHelper.storeRecord(input.db, contentImage)
      }

      is ContentVideoDto -> {
        // stores a video
        val contentVideo = mapper.mapVideo(params, dto)
        contentTypeHelper.storeRecord(input.db, contentVideo)
      }

      is ContentGalleryDto -> {
        // stores a gallery list and gallery images
        val contentGallery = mapper.mapGallery(params, dto)
        val contentId: ContentIdentifier = contentTypeHelper.storeRecord(input.db, contentGallery)
        // Each step's returned identifier parents the next: the content record parents the
        // gallery, and the gallery parents its included images.
        val parentId: ContentIdentifier = photoGalleryContentTypeHelper.storeGallery(input.db, dto, contentId, -1)
        galleryImageContentTypeHelper.storeIncluded(dto.included, parentId)
      }

      is ContentPodcastDto -> {
        // stores a podcast episode
        val record = mapper.mapPodcast(params, dto)
        contentTypeHelper.storeRecord(input.db, record)
      }

      else -> throw IllegalArgumentException("unknown type of ContentDto: $dto")
    }
  }

  /**
   * flagsList and contentHashes are held by reference from the caller, so removeFlag's edits are
   * visible wherever the same map is shared.
   */
  class ArticleInput(
    val db: SQLiteDatabase,
    val topicKey: String,
    val index: Int,
    val articleResponseDto: ArticleResponseDto,
    val flagsList: Map<String, MutableList<ArticleFlags>>,
    val contentHashes: Map<String, Pair<Int, String>>,
    val articleRequestUrl: String?
  ) {

    companion object {
      /**
       * Takes index and response from the reply and everything else from the request; no request
       * URL is kept, so validation logs carry null for it.
       */
      fun fromResponse(input: TopicArticleFetcher.ArticleRequest, response: TopicArticleFetcher.ArticleReply): ArticleInput {
        return ArticleInput(input.database, input.topicKey, response.index, response.articleResponseDto, input.flags, input.contentHashes, null)
      }

      /**
       * Used for single-article loads: index 0 and no known checksums, so isChecksumUnchanged
       * compares the new checksum with an empty string and the article is rebuilt unless that
       * checksum is empty.
       */
      fun create(db: SQLiteDatabase, topicKey: String, articleResponseDto: ArticleResponseDto, flags: Map<String, MutableList<ArticleFlags>>, articleRequestUrl: String): ArticleInput {
        return ArticleInput(db, topicKey, 0, articleResponseDto, flags, emptyMap(), articleRequestUrl)
      }
    }
  }

  companion object {
    /**
     * Matches the six listed types ignoring case; any other value, such as "video", makes
     * validateArticle reject the article.
     */
    fun isSupportedContentType(contentType: String): Boolean {
      return contentType.equals("news", ignoreCase = true)
        || contentType.equals("opinion", ignoreCase = true)
        || contentType.equals("live-event", ignoreCase = true)
        || contentType.equals("live-event-clone", ignoreCase = true)
        || contentType.equals("podcast", ignoreCase = true)
        || contentType.equals("puzzle", ignoreCase = true)
    }
  }
}

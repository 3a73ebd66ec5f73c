/*
 * Keeps per-user bookmark rows in BookmarksDao and mirrors them into the article repository's
 * bookmarked flag, invalidating topics afterwards so that views of those articles refresh. Reads
 * look up the current user's id through ssoRepository, turn that user's rows into ids, emit the
 * locally stored articles first and then fetch the missing ones over the network. Writes pair a
 * DAO change with a flag change before invalidating the affected topic or topics. A subscription
 * made in the constructor sets or clears the flags whenever an SSO login or logout event arrives.
 */
package bookmarks

import androidx.annotation.VisibleForTesting
import model.Article
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.auth.SsoEvent
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.net.HttpURLConnection
import logging.Logger
import app.model.UserInfo
import model.ResourceResult
import repository.ArticleRepository
import retrofit2.HttpException
import schedulers.SchedulerProvider
import app.sso.SsoRepository
import app.solrira.SolriRaSource

class BookmarksRepositoryImpl(
    private val bookmarksDao: BookmarksDao,
    private val articleRepository: ArticleRepository,
    private val ssoRepository: SsoRepository,
    schedulerProvider: SchedulerProvider
) : SolriRaSource {
    /**
     * Subscribed during construction, so SSO events are handled for as long as the repository
     * exists, on the scheduler from the provider; flatMapCompletable lets work for successive
     * events overlap.
     */
    private val subscription = ssoRepository.ssoEvents()
        .observeOn(schedulerProvider.scheduler())
        .flatMapCompletable { handleSsoEvent(it) }
        .subscribe()

    /**
     * Rows become ids in the DAO's order, and that order is kept by every list the article stream
     * emits.
     */
    override fun getArticles(): Observable<List<ArticleUi>> =
        getBookmarksByUserId()
            .flatMapSingle { bookmarkedArticleIds(it) }
            .flatMapObservable { fetchBookmarkedArticlesAndRequestNew(it) }

    /**
     * The two steps run in sequence because the flag clear re-reads all rows; the current user's
     * row must already be deleted, or the article would still count as bookmarked and keep its
     * flag.
     */
    override fun removeArticle(topicKey: String, articleId: String): Completable =
        Completable.concatArray(
            deleteBookmarksForCurrentUser(listOf(articleId)),
            removeUnbookmarkedFromArticleTable(listOf(articleId))
        )
            .andThen(notifyPopularTagUpdated(topicKey))

    /**
     * Flag set and row insert do not depend on each other, so they run concurrently; the topic is
     * invalidated only after both complete.
     */
    override fun addArticle(topicKey: String, articleId: String): Completable =
        Completable.mergeArray(
            setArticlesBookmarked(listOf(articleId)),
            addBookmarksForCurrentUser(listOf(articleId))
        )
            .andThen(notifyPopularTagUpdated(topicKey))

    /**
     * Same as the single-item forms, except that every topic holding any of the ids is invalidated
     * rather than one given key.
     */
    override fun removeArticles(articlesIds: List<String>): Completable =
        Completable.concatArray(
            deleteBookmarksForCurrentUser(articlesIds),
            removeUnbookmarkedFromArticleTable(articlesIds)
        )
            .andThen(notifyTopics(articlesIds))

    override fun addArticles(articlesIds: List<String>): Completable =
        Completable.mergeArray(
            setArticlesBookmarked(articlesIds),
            addBookmarksForCurrentUser(articlesIds)
        )
            .andThen(notifyTopics(articlesIds))

    /**
     * Events without a user id do nothing; on login the flags are set for that user's stored
     * bookmarks, on logout they are cleared, and other event types are ignored.
     */
    private fun handleSsoEvent(event: SsoEvent): Completable {
        val userId = event.userInfo?.userId ?: return Completable.complete()
        return when (event) {
            is SsoEvent.LoggedIn -> markBookmarkedAndNotify(userId)
            is SsoEvent.LoggedOut -> markUserBookmarksUnbookmarked(userId)
            else -> Completable.complete()
        }
    }

    /**
     * Clears the flag on every stored article this user bookmarked, without checking the rows of
     * other users.
     */
    fun markUserBookmarksUnbookmarked(userId: String): Completable = fetchUserBookmarks(userId)
        .flatMapCompletable { markUnbookmarkedAndNotify(it) }

    fun markBookmarkedAndNotify(userId: String?): Completable {
        if (userId == null) return Completable.complete()
        return fetchUserBookmarks(userId)
            .flatMapCompletable { articlesIds -> markBookmarkedAndNotify(articlesIds) }
    }

    /**
     * Only ids whose article is already stored locally survive, because filterExistingIds' first
     * element is used; for rows [a, b] with only a stored, this yields [a].
     */
    private fun fetchUserBookmarks(userId: String): Single<List<String>> = bookmarksDao
        .getByUserId(userId)
        .flatMapSingle { bookmarkedArticleIds(it) }
        .map { articleRepository.filterExistingIds(it).first }
        .flatMap { toArticleIds(it) }

    private fun bookmarkedArticleIds(bookmarks: List<BookmarkEntity>): Single<List<String>> =
        Observable
            .fromIterable(bookmarks)
            .map { it.articleId }
            .toList()

    private fun toArticleIds(articles: List<ArticleUi>): Single<List<String>> = Observable
        .fromIterable(articles)
        .map { it.id }
        .toList()

    private fun notifyTopics(articleIds: List<String>): Completable = articleRepository.invalidateTopicsForArticles(articleIds)

    private fun notifyPopularTagUpdated(topicKey: String): Completable =
        articleRepository.invalidateTopic(topicKey)

    /**
     * filterExistingIds returns a pair: first holds the articles found locally, and second holds
     * the ids not found. For bookmarks [a, b, c] with a and c stored, this emits [a, c] at once,
     * then [a, b, c] after b is fetched.
     */
    private fun fetchBookmarkedArticlesAndRequestNew(bookmarkedIds: List<String>): Observable<List<ArticleUi>> =
        Observable
            .fromCallable { articleRepository.filterExistingIds(bookmarkedIds) }
            .flatMap { result ->
                Observable.merge(
                    Observable.just(result.first),
                    loadBookmarkedArticles(bookmarkedIds, result.second)
                )
            }
            .map { availableArticles -> toOrderedList(bookmarkedIds, availableArticles) }

    /**
     * Result order follows orderedIds and ids without an article are dropped: for ids [a, b, c]
     * and articles [c, a], it returns [a, c].
     */
    private fun toOrderedList(orderedIds: List<String>, articles: List<ArticleUi>): List<ArticleUi> {
        val articlesById = articles.associateBy { it.id }
        return orderedIds.mapNotNull { articlesById[it] }
    }

    /**
     * Each missing id is fetched concurrently with up to two retries. Once all fetches succeed,
     * the list is re-read from local storage for every bookmarked id rather than built from the
     * fetch results. A failed fetch fails the whole list.
     */
    private fun loadBookmarkedArticles(
        bookmarkedIds: List<String>,
        unavailableBookmarkIds: List<String>
    ): Observable<List<ArticleUi>> {
        return when {
            unavailableBookmarkIds.isEmpty() -> Observable.empty()
            else -> Observable.fromIterable(unavailableBookmarkIds)
                .flatMapSingle { articleId ->
                    fetchArticle(articleId)
                        .retry(2)
                        .map { it.articleUi }
                        .doOnError { error ->
                            // A 404 means the article no longer exists, so its bookmark is dropped
                            if (error is HttpException && error.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Runs as its own detached subscription, so the original error
                                // still reaches the stream while the row is removed.
                                deleteBookmarksForCurrentUser(listOf(articleId))
                                    .doOnError { Logger.d(it) }
                                    .subscribe()
                            }
                        }
                }
                .toList()
                .map { articleRepository.filterExistingIds(bookmarkedIds).first }
                .toObservable()
        }
    }

    /**
     * Sets the fetched article's bookmarked flag before emitting it.
     */
    private fun fetchArticle(articleId: String): Single<Article> = articleRepository
        .observeArticle(articleId)
        .flatMap { persistArticleUpdate(it) }

    private fun persistArticleUpdate(article: Article): Single<Article> = setArticlesBookmarked(listOf(article.id))
        .andThen(Single.just(article))

    override fun getBookmarkCount(): Long = bookmarksDao.count()

    private fun setArticlesUnbookmarked(articleIds: List<String>): Completable {
        return articleRepository.setBookmarked(articleIds, false)
    }

    private fun setArticlesBookmarked(articleIds: List<String>): Completable {
        return articleRepository.setBookmarked(articleIds, true)
    }

    private fun addBookmarksForCurrentUser(articlesIds: List<String>): Completable = ssoRepository
        .getUserInfo()
        .map { userIdFromUserInfo(it) }
        .flatMapCompletable { insertBookmarksForUser(articlesIds, it) }

    private fun insertBookmarksForUser(articlesIds: List<String>, uid: String): Completable = Observable
            .fromIterable(articlesIds)
            .map { newBookmarkEntity(uid, it) }
            .toList()
            .flatMapCompletable { insertBookmarkEntities(it) }

    private fun newBookmarkEntity(uid: String, articleId: String) = BookmarkEntity(articleId, 0, uid)

    private fun userIdFromUserInfo(result: ResourceResult<UserInfo>): String = result.extractUserId()

    /**
     * Topics are invalidated only after the flag change completes, so that a refresh reads the new
     * value.
     */
    private fun markBookmarkedAndNotify(
        articleIds: List<String>
    ): Completable = Completable.concatArray(
        setArticlesBookmarked(articleIds),
        notifyTopics(articleIds)
    )

    private fun markUnbookmarkedAndNotify(
        articleIds: List<String>
    ): Completable = Completable.concatArray(
        setArticlesUnbookmarked(articleIds),
        notifyTopics(articleIds)
    )

    /**
     * The DAO delete runs synchronously inside doOnSuccess, so this completes only after the rows
     * are gone, and a DAO exception surfaces as an error here.
     */
    private fun deleteBookmarksForCurrentUser(articleIds: List<String>): Completable =
        ssoRepository
            .getUserInfo()
            .map { userIdFromSsoResult(it) }
            .doOnSuccess { deleteBookmarksForUser(articleIds, it) }
            .ignoreElement()

    // Only articles no longer bookmarked by any user are removed from the article table
    private fun removeUnbookmarkedFromArticleTable(articlesIds: List<String>): Completable = bookmarksDao.getAll()
        .flatMapSingle { bookmarkedArticleIds(it) }
        .map { subtractBookmarkedIds(articlesIds, it) }
        .flatMapCompletable { setArticlesUnbookmarked(it) }

    /**
     * Kotlin's list minus a set removes every occurrence: ids [a, b] with [b, c] still bookmarked
     * yield [a].
     */
    private fun subtractBookmarkedIds(
        articlesIds: List<String>,
        bookmarkedIds: List<String>
    ): List<String> = articlesIds - bookmarkedIds.toSet()

    private fun deleteBookmarksForUser(articleIds: List<String>, uid: String) {
        bookmarksDao.deleteForUser(
            articleIds, uid
        )
    }

    private fun userIdFromSsoResult(result: ResourceResult<UserInfo>): String = result.extractUserId()

    /**
     * Deferred, so the insert happens only when the Completable is subscribed.
     */
    private fun insertBookmarkEntities(bookmarks: List<BookmarkEntity>): Completable =
        Completable.fromAction {
            insertBookmarksIntoDao(bookmarks)
        }

    private fun insertBookmarksIntoDao(bookmarks: List<BookmarkEntity>) {
        bookmarksDao.insert(bookmarks)
    }

    /**
     * Missing data or a missing userId yields an empty string, not null, and callers go on using
     * that id.
     */
    private fun ResourceResult<UserInfo>.extractUserId(): String = data?.userId.orEmpty()

    /**
     * Public so tests can reach it; it reads the current user's rows through the same id
     * extraction as the writes.
     */
    @VisibleForTesting
    fun getBookmarksByUserId(): Maybe<List<BookmarkEntity>> = ssoRepository
        .getUserInfo()
        .map { userIdFromResult(it) }
        .flatMapMaybe { bookmarksDao.getByUserId(it) }

    private fun userIdFromResult(result: ResourceResult<UserInfo>): String = result.extractUserId()
}

/*
 * Tests the bookmarks repository against a local article server and the app's databases. An
 * article is placed in the local store by serving its JSON and fetching it through the article
 * request manager. Setting the signed-in user means saving a session. Bookmarks are kept per user,
 * and an article's isBookmarked flag stays true while any user keeps it. Database calls run on the
 * io scheduler and are blocked on. The @Before stores the article API url so that fetches reach
 * the local server.
 */
package bookmarks

import android.os.Looper
import app.model.UserInfo
import com.jaltevio.main.App
import events.Analytics
import events.AnalyticsEvent
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import model.ResourceResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import testing.LocalServer
import testing.await

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {

    @get:Rule
    val server = LocalServer()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val bookmarks get() = app.bookmarksRepository

    @Before
    fun storeArticleApiUrl() = app.configurationStorage.setArticleApiUrl("${server.url}articles/")

    /**
     * Serves a minimal article whose JSON id is the given id as a number.
     */
    private fun serve(id: String) = server.put(
        "articles/$id",
        """{"data":{"id":$id,"type":"news","attributes":{"title":"T $id","url":"u$id","checksum":"c",""" +
            """"createdDate":"2024-01-01","publishedDate":"2024-01-02","lastModifiedDate":"2024-01-03"}},"included":[]}"""
    )

    /**
     * Serves and fetches each id, so the article is in the local store before any bookmarking.
     */
    private fun store(vararg ids: String) = ids.forEach { serve(it); app.articleRequestManager.getArticle(it).blockingGet() }

    private fun signIn(userId: String) = app.ssoRepository.saveSession(UserInfo(userId = userId))

    /** The database work runs off the main thread, as Room asks. */
    private fun Completable.awaitOnIo() = subscribeOn(Schedulers.io()).blockingAwait()
    /**
     * Reads the bookmarked article ids for one user straight from the DAO, on the io scheduler.
     */
    private fun bookmarked(userId: String) =
        app.bookmarksDatabase.bookmarksDao().getByUserId(userId).subscribeOn(Schedulers.io()).blockingGet().map { it.articleId }
    /**
     * Maps each id returned in the first part of the result to its isBookmarked flag.
     */
    private fun flags(vararg ids: String) = app.articleRepository.filterExistingIds(ids.toList()).first.associate { it.id to it.isBookmarked }

    @Test
    fun addingStoresFlagsAndTellsTheTopicAndRemovingUndoesIt() {
        store("1")
        signIn("u1")
        val told = runBlocking {
            // UNDISPATCHED starts collecting before addArticle runs, so the TopicUpdated event
            // cannot be emitted before anyone listens; the wait is capped at 10 s.
            val event = async(start = CoroutineStart.UNDISPATCHED) {
                withTimeout(10_000) { Analytics.events().first { it is AnalyticsEvent.TopicEvent.TopicUpdated } }
            }
            bookmarks.addArticle("news", "1").awaitOnIo()
            // Idles the main looper so that anything posted there runs before the event is
            // awaited.
            shadowOf(Looper.getMainLooper()).idle()
            event.await()
        }
        assertEquals(AnalyticsEvent.TopicEvent.TopicUpdated("news", false), told)
        assertEquals(listOf("1"), bookmarked("u1"))
        assertEquals(mapOf("1" to true), flags("1"))
        bookmarks.removeArticle("news", "1").awaitOnIo()
        assertEquals(emptyList<String>(), bookmarked("u1"))
        assertEquals(mapOf("1" to false), flags("1"))
    }

    @Test
    fun articleIsUnflaggedOnlyWhenNoUserKeepsIt() {
        store("1", "2")
        signIn("u1")
        bookmarks.addArticles(listOf("1", "2")).awaitOnIo()
        signIn("u2")
        bookmarks.addArticles(listOf("1")).awaitOnIo()
        signIn("u1")
        bookmarks.removeArticles(listOf("1", "2")).awaitOnIo()
        assertEquals(mapOf("1" to true, "2" to false), flags("1", "2"))
        signIn("u2")
        bookmarks.removeArticles(listOf("1")).awaitOnIo()
        assertEquals(mapOf("1" to false, "2" to false), flags("1", "2"))
    }

    @Test
    fun listShowsStoredArticlesThenFetchedOnesInBookmarkOrder() {
        store("1")
        serve("2")
        signIn("u1")
        bookmarks.addArticles(listOf("2", "1")).awaitOnIo()
        // Only 1 is stored, so the first list holds just it. After 2 is fetched, the full list
        // follows in bookmark order: 2, then 1.
        val lists = bookmarks.getArticles().subscribeOn(Schedulers.io()).test()
        assertTrue(lists.await(10, TimeUnit.SECONDS))
        lists.assertNoErrors()
        assertEquals(listOf(listOf("1"), listOf("2", "1")), lists.values().map { list -> list.map { it.id } })
        assertEquals(mapOf("1" to true, "2" to true), flags("1", "2"))
    }

    @Test
    fun missingArticleThatIsGoneDropsItsBookmark() {
        store("1")
        signIn("u1")
        bookmarks.addArticles(listOf("1", "9")).awaitOnIo()
        // Article 9 is not served, so its fetch fails with a 404. The stored article is still
        // emitted first, the stream then ends with the error, and the bookmark for 9 is removed.
        val lists = bookmarks.getArticles().subscribeOn(Schedulers.io()).test()
        assertTrue(lists.await(10, TimeUnit.SECONDS))
        assertEquals(listOf(listOf("1")), lists.values().map { list -> list.map { it.id } })
        lists.assertError { it is HttpException && it.code() == 404 }
        assertEquals(listOf("1"), bookmarked("u1"))
    }

    @Test
    fun signingOutClearsTheUsersFlagsAndSigningInSetsThem() {
        store("1")
        // Reads the repository before the first sign-in, so it exists before the session changes
        // below.
        bookmarks
        signIn("u1")
        bookmarks.addArticle("news", "1").awaitOnIo()
        // Flags change asynchronously after logout and after the SSO sign-in, so each check polls
        // with await.
        app.ssoRepository.logout()
        await { flags("1") == mapOf("1" to false) }
        app.ssoRepository.startSsoFlow({}, ResourceResult.success(UserInfo(userId = "u1")))
        await { flags("1") == mapOf("1" to true) }
    }

    @Test
    fun followedCountCountsTheBookmarks() {
        signIn("u1")
        bookmarks.addArticles(listOf("1", "2")).awaitOnIo()
        // The count is a blocking database call, so it runs on io. Both bookmarks are counted even
        // though articles 1 and 2 were never stored.
        assertEquals(2L, Single.fromCallable { bookmarks.getBookmarkCount() }.subscribeOn(Schedulers.io()).blockingGet())
    }
}

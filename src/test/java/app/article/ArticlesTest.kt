/*
 * Robolectric tests of article loading, content processing and storage, run against a LocalServer
 * rule that serves each JSON body put at a path. Results are checked in the app's SQLite database
 * through rows(), and through events on the Analytics bus that awaitEvent waits for. Before each
 * test, the article API URL is pointed at the server, so article ids resolve to "articles/<id>"
 * there.
 */
package app.article

import android.os.Looper
import com.jaltevio.domain.model.Author
import com.jaltevio.domain.model.Topic
import com.jaltevio.main.App
import com.jaltevio.news.remote.RemoteService
import com.jaltevio.news.remote.model.ArticleResponseDto
import content.ContentIdentifier
import events.Analytics
import events.AnalyticsEvent
import events.AnalyticsEvent.ArticleProcessed
import flavor.FlavorConfig
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import model.ArticleProcessedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {

    /**
     * Gives each test its own server; put(path, body) decides what each request returns.
     */
    @get:Rule
    val server = LocalServer()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val db get() = app.mirrorDatabaseHelper.writableDatabase

    @Before
    fun storeArticleApiUrl() = app.configurationStorage.setArticleApiUrl("${server.url}articles/")

    /**
     * Builds an article response whose included entries are its content items. The defaults give a
     * valid news article; type, checksum, title and dates are overridden to make invalid or
     * changed articles.
     */
    private fun article(id: Long, vararg included: String, type: String = "news", checksum: String = "c1", title: String = "T $id", dates: String = DATES) =
        """{"data":{"id":$id,"type":"$type","attributes":{"title":"$title","url":"${server.url}news/$id","checksum":"$checksum",""" +
            """$dates,"leadMedia":{"type":"image","url":"lead.jpg"}}},"included":[${included.joinToString(",")}]}"""

    /**
     * Parses the same JSON the server would return, failing the test if it gives null.
     */
    private fun dto(json: String) = RemoteService.moshi.adapter(ArticleResponseDto::class.java).fromJson(json)!!

    /**
     * Each row's columns are joined with "|", so "SELECT type, position, url" gives e.g.
     * "image|-1|lead.jpg". A null column appears as "null".
     */
    private fun rows(sql: String): List<String> = db.rawQuery(sql, null).use { c ->
        List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString("|") { c.getString(it) } }
    }

    /** Runs [action] and returns the first event on the bus that [match] accepts. */
    private fun awaitEvent(match: (AnalyticsEvent) -> Boolean, action: () -> Unit) = runBlocking {
        // UNDISPATCHED starts collecting before action runs, so an event emitted while action runs
        // is not missed; the test fails after 10 seconds without a match.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { Analytics.events().first(match) } }
        action()
        event.await()
    }

    /**
     * Serves the article, loads it, and waits until its processing reports the expected skipped
     * flag.
     */
    private fun loadAndProcess(id: Long, vararg included: String, skipped: Boolean = false) {
        server.put("articles/$id", article(id, *included))
        awaitEvent({ it == ArticleProcessed("$id", skipped) }) { app.articleRequestManager.getArticle("$id").blockingGet() }
    }

    @Test
    fun loadArticleStoresTheArticleAndReportsIt() {
        server.put("articles/42", article(42))
        val event = awaitEvent({ it is AnalyticsEvent.ArticleLoadedEvent }) { app.articleRequestManager.loadArticle("42") }
        val article = (event as AnalyticsEvent.ArticleLoadedEvent).article
        assertEquals(listOf("42", "T 42", TOPIC), listOf(article.id, article.articleUi.title, article.articleUi.topicKey))
        // The lead media is stored as a content row at position -1.
        assertEquals(listOf("image|-1|lead.jpg"), rows("SELECT type, position, url FROM contents WHERE article_id = '42'"))
    }

    @Test
    fun contentJobStoresTheItemsWithoutGapsGalleriesAndInstagramEmbeds() {
        server.put("instagram_oembed/p1", """{"html":"<blockquote>p1</blockquote>"}""")
        // Items in order: a paragraph, an item of an ignored type, a gallery and an Instagram
        // embed whose oEmbed is served at instagram_oembed/p1.
        loadAndProcess(43, PARAGRAPH, """{"type":"ignored","data":{"kind":"advert"}}""", GALLERY, """{"type":"instagram","instagramId":"p1"}""")
        val contents = app.articleRepository.observeContentsByKey(ArticleProcessedEvent(TOPIC, "43")).blockingGet()
        assertEquals(
            listOf("image|-1|null", "paragraph|0|Hello", "gallery|1|null", "instagram|2|<blockquote>p1</blockquote>"),
            contents.map { "${it.type}|${it.position}|${it.text}" }
        )
        val gallery = app.articleRepository.getGalleryType(contents[2].id.toString()).blockingGet()
        assertEquals(listOf("g1.jpg", "g2.jpg"), gallery.images.map { it.url })
        // A fully processed article leaves nothing in article_cache; compare the skipped case
        // below.
        assertEquals(emptyList<String>(), rows("SELECT key FROM article_cache"))
    }

    @Test
    fun articleRepositoryWorksOnTheStoredArticles() {
        server.put("instagram_oembed/p1", """{"html":"v1"}""")
        loadAndProcess(44, """{"type":"instagram","instagramId":"p1"}""")
        val repository = app.articleRepository
        val key = ArticleProcessedEvent(TOPIC, "44")
        assertEquals(listOf("44"), repository.observeSolriRaByKey(TOPIC).blockingGet().map { it.id })
        server.put("instagram_oembed/p1", """{"html":"v2"}""")
        // Fetching the embed again returns the server's new HTML.
        assertEquals("v2", repository.fetchInstagramEmbed(key, "p1").blockingGet())
        // The stored content is also expected to hold the new HTML.
        assertEquals("v2", repository.observeContentsByKey(key).blockingGet().last().text)

        val updated = awaitEvent({ it is AnalyticsEvent.TopicEvent.TopicUpdated }) {
            repository.markArticleViewed("44").blockingAwait()
            // Runs work posted to the main looper so that the TopicUpdated event can be emitted.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(AnalyticsEvent.TopicEvent.TopicUpdated(TOPIC, false), updated)
        // Marking an article viewed is expected to drop its topic from topicArticlesDataStore.
        assertFalse(app.topicArticlesDataStore.getAll().containsKey(TOPIC))
        repository.setBookmarked(listOf("44"), true).blockingAwait()
        // Splits the ids into stored articles and ids with no stored article ("99").
        val (found, missing) = repository.filterExistingIds(listOf("44", "99"))
        assertEquals(listOf(true to true), found.map { it.isRead to it.isBookmarked })
        assertEquals(listOf("99"), missing)
        // Looks the article up by its id together with its url; a different url finds nothing.
        assertEquals("44", repository.getArticleByOwnerUrl("44", "${server.url}news/44")?.id)
        assertNull(repository.getArticleByOwnerUrl("44", "${server.url}news/45"))

        // The next article is processed at once from its cached JSON
        app.articleContentCache.cacheArticle(db, dto(article(44, PARAGRAPH)), "ARTICLE_${found[0].contentId}")
        // With JSON cached under "ARTICLE_" plus the content id, processing runs from the cache,
        // and the contents become the lead image plus the new paragraph.
        awaitEvent({ it == ArticleProcessed("44", false) }) { repository.processContentNow(TOPIC, found[0]) }
        assertEquals(listOf("image", "paragraph"), repository.observeContentsByKey(key).blockingGet().map { it.type })
    }

    @Test
    fun authorBioIsStoredWithItsFollowedFlag() {
        // The stored author is followed (the last argument is true).
        app.authorHelper.store(Author("7", "Old", "", null, null, true))
        server.put("articles/7", """{"data":{"id":7,"attributes":{"name":"Ann","jobTitle":"Editor"},"links":{"imageUrl":"a.jpg"}}}""")
        val event = awaitEvent({ it is AnalyticsEvent.AuthorBioResult }) { app.authorBioRequestManager.requestAuthorBio("7") }
        assertEquals(AnalyticsEvent.AuthorBioResult("7"), event)
        // The bio replaces name, job title and image, while is_followed stays 1.
        assertEquals(listOf("Ann|Editor|a.jpg|1"), rows("SELECT name, job_title, image_url, is_followed FROM authors"))
    }

    @Test
    fun tweetJsonIsParsed() {
        val tweet = app.tweetParser.parseTweet("""{"id_str":"9","full_text":"Hi","user":{"name":"Ann","screen_name":"ann"}}""")
        assertEquals(listOf("9", "Hi", "Ann", "ann"), listOf(tweet?.id, tweet?.text, tweet?.authorName, tweet?.authorScreenName))
        // Null input is expected to give null.
        assertNull(app.tweetParser.parseTweet(null))
    }

    @Test
    fun invalidArticlesAreNotStored() {
        // The same processor as the app's, but with podcasts turned off.
        val noPodcasts = with(app) {
            RemoteArticleProcessor(
                articleHelper, contentTypeHelper, photoGalleryContentTypeHelper, galleryImageContentTypeHelper,
                contentMapper, contentJobManager, articleContentCache, FlavorConfig(podcastsEnabled = false)
            )
        }
        // Expected rejects: id 0, an empty type, a quiz, a podcast while podcasts are off, and
        // dates without publishedDate.
        listOf(
            article(0), article(50, type = ""), article(50, type = "quiz"), article(50, type = "podcast"),
            article(50, dates = """"createdDate":"2024-01-01","lastModifiedDate":"2024-01-03"""")
        ).forEach { json ->
            noPodcasts.process(RemoteArticleProcessor.ArticleInput.create(db, TOPIC, dto(json), mutableMapOf(), "u")).blockingAwait()
        }
        assertEquals(0L, app.articleHelper.getArticleCount())
        // "NEWS" in upper case is expected to be accepted.
        noPodcasts.process(RemoteArticleProcessor.ArticleInput.create(db, TOPIC, dto(article(50, type = "NEWS")), mutableMapOf(), "u")).blockingAwait()
        assertEquals(1L, app.articleHelper.getArticleCount())
    }

    @Test
    fun aFeedRefreshMovesTheArticlesWhoseChecksumStayedAndRebuildsTheOthers() {
        // Each refresh replaces the served feed and requests the topic from it.
        fun refresh(vararg articles: String) {
            server.put("feeds/t", articles.joinToString(",", "[", "]"))
            app.topicRequestManager.requestTopics(listOf(Topic(TOPIC, "news", "UK", "${server.url}feeds/t", false, true)))
        }
        refresh(article(45), article(46))
        // Article 46 keeps checksum c1, so its new title is not expected to be stored. Article 45
        // gets checksum c2, so it is expected to be rebuilt with title T2.
        refresh(article(46, title = "T2"), article(45, checksum = "c2", title = "T2"))
        // Positions follow the second feed's order: 46 first, 45 second.
        assertEquals(listOf("T 46|0", "T2|1"), rows("SELECT a.title, t.position FROM articles a JOIN article_topics t USING (article_id) ORDER BY t.position"))
    }

    @Test
    fun invalidItemSkipsTheArticleAndKeepsItsJson() {
        // An empty paragraph is the invalid item, and the nested wait also needs
        // ArticleProcessed("47", true).
        val skipped = awaitEvent({ it is AnalyticsEvent.TopicEvent.Skipped }) { loadAndProcess(47, PARAGRAPH, """{"type":"paragraph","text":""}""", skipped = true) }
        assertEquals(AnalyticsEvent.TopicEvent.Skipped(TOPIC, false), skipped)
        assertEquals(listOf("1"), rows("SELECT is_skipped FROM article_topics"))
        // The paragraph saved before the invalid item is rolled back with it
        assertEquals(emptyList<String>(), rows("SELECT text FROM contents WHERE position >= 0"))
        // A skipped article must not appear in the topic's list.
        assertEquals(emptyList<Any>(), app.articleRepository.observeSolriRa(TOPIC, 10).blockingGet())
        // The skipped article's JSON is expected to stay in article_cache.
        assertEquals(1, rows("SELECT key FROM article_cache").size)
    }

    @Test
    fun cacheMissCountsAsProcessedAndLoadErrorsAreReported() {
        // No JSON is cached for content id 99.
        val input = RemoteContentProcessorInput(TOPIC, "48", ContentIdentifier(99, "ARTICLE_"))
        // A cache miss still reports processed, not skipped.
        awaitEvent({ it == ArticleProcessed("48", false) }) { app.remoteContentProcessor.process(input).blockingAwait() }
        // Nothing is served for article 49, so the load is expected to fail with HTTP 404.
        val error = awaitEvent({ it is AnalyticsEvent.ArticleErrorEvent }) { app.articleRequestManager.loadArticle("49") }
        assertEquals(404, ((error as AnalyticsEvent.ArticleErrorEvent).throwable as HttpException).code())
    }

    companion object {
        const val TOPIC = "general_taco"
        /**
         * Gives all three dates; the invalid-dates case above leaves out publishedDate.
         */
        const val DATES = """"createdDate":"2024-01-01","publishedDate":"2024-01-02","lastModifiedDate":"2024-01-03""""
        const val PARAGRAPH = """{"type":"paragraph","text":"Hello"}"""
        const val GALLERY = """{"type":"gallery","included":[{"type":"image","url":"g1.jpg"},{"type":"image","url":"g2.jpg"}]}"""
    }
}

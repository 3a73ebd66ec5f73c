/*
 * Tests the article wrapper screen and its deep-link delegate using Robolectric activities, a
 * local article server and the app's analytics event bus. Each article is served as JSON with one
 * paragraph, and storeArticle fetches one and waits until the bus reports it processed. Screen
 * tests open ArticleWrapperActivity with a url and an optional id, then pump the main looper until
 * a view shows the expected text. The most recent tracked view title is read from a shared
 * preferences file. Delegate tests pass published::add as the event sinks, so every event they
 * emit lands in published, in order.
 */
package com.jaltevio.article.ui.wrapper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.main.App
import com.jaltevio.main.R
import errors.ArticleError
import events.Analytics
import events.AnalyticsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import model.Article
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.LocalServer

@RunWith(RobolectricTestRunner::class)
class ArticleScreenTest {

    @get:Rule
    val server = LocalServer()

    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * The view_title entry of that preferences file, or null while nothing has been written.
     */
    private val viewed get() = app.getSharedPreferences("chartbeat", Context.MODE_PRIVATE).getString("view_title", null)
    private val published = mutableListOf<Any>()
    /**
     * Passed to the delegate calls so their work runs on IO threads.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun storeArticleApiUrl() = app.configurationStorage.setArticleApiUrl("${server.url}articles/")

    private fun putArticle(id: Int, url: String) = server.put(
        "articles/$id",
        """{"data":{"id":$id,"type":"news","attributes":{"title":"T $id","url":"$url","checksum":"c",""" +
            """"createdDate":"2024-01-01","publishedDate":"2024-01-02","lastModifiedDate":"2024-01-03"}},""" +
            """"included":[{"type":"paragraph","text":"Hello $id"}]}"""
    )

    /** Runs [action] and returns the first event on the app's bus that [match] accepts. */
    private fun awaitEvent(match: (AnalyticsEvent) -> Boolean, action: () -> Unit): AnalyticsEvent {
        // Unconfined starts the collector immediately on this thread, so it is already subscribed
        // when action emits; it completes on the first event that match accepts, or times out
        // after 10 s.
        val event = CoroutineScope(Dispatchers.Unconfined).async { withTimeout(10_000) { Analytics.events().first(match) } }
        action()
        // Pumps the main looper while waiting, in case the event depends on main-thread work.
        idleUntil { event.isCompleted }
        return runBlocking { event.await() }
    }

    private fun storeArticle(id: Int, url: String) {
        putArticle(id, url)
        // Waits for ArticleProcessed with this id and false, so the article is stored before any
        // screen opens.
        awaitEvent({ it == AnalyticsEvent.ArticleProcessed("$id", false) }) { app.articleRequestManager.getArticle("$id").blockingGet() }
    }

    /**
     * Polls every 10 ms, idling the main looper each time, and fails with "timed out" after 10 s.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * setup drives the activity through creation to the resumed state.
     */
    private fun open(url: String, articleId: String?) =
        Robolectric.buildActivity(ArticleWrapperActivity::class.java, ArticleWrapperActivity.intent(app, url, articleId)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun Activity.started() = shadowOf(this).nextStartedActivity

    /**
     * With no active network, the app sees no connection.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun delegate(self: Boolean) = app.articleWrapperDeepLinkDelegate().apply { setSelf(self) }

    @Test
    fun articleLinkShowsStoredArticleAtOnceAndMissingOneWhenItArrives() {
        storeArticle(42, "https://elsewhere.example/news/t-42")
        // Article 42 is stored, so the screen shows it from the local store. Article 43 is only
        // served, so its title appears after the fetch.
        val stored = open("https://elsewhere.example/news/t-42", "42")
        idleUntil { stored.text(R.id.tvArticleContents) == "Hello 42" }
        assertEquals("T 42", stored.text(R.id.tvArticleTitle))

        putArticle(43, "https://elsewhere.example/news/t-43")
        val fetched = open("https://elsewhere.example/news/t-43", "43")
        idleUntil { fetched.text(R.id.tvArticleTitle) == "T 43" }
    }

    @Test
    fun requestErrorOpensNetworkLinkOutsideElseShowsTheError() {
        // Article 44 is neither stored nor served. Its https link is opened outside the app after
        // the error, and the view is tracked as external_link.
        val fallback = open("https://elsewhere.example/news/t-44", "44")
        idleUntil { viewed == "external_link" }
        assertEquals("https://elsewhere.example/news/t-44", fallback.started().dataString)

        // An app-scheme link is not opened outside. An HTTP error is shown instead and tracked as
        // article_http_error.
        val online = open("jaltevio://article/45", "45")
        idleUntil { online.text(R.id.tvArticleWrapperError) == app.getString(R.string.article_error_http) }
        assertEquals("article_http_error", viewed)

        // Offline, the same kind of link shows the not-found error instead.
        offline()
        val offline = open("jaltevio://article/46", "46")
        idleUntil { offline.text(R.id.tvArticleWrapperError) == app.getString(R.string.article_error_not_found) }
        assertEquals("article_not_found", viewed)
    }

    @Test
    fun externalLinkOpensOutsideAndIsTracked() {
        val screen = open("https://elsewhere.example/page", null)
        // Without an article id, the link is opened straight away with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://elsewhere.example/page", screen.started().let { it.action to it.dataString })
        idleUntil { viewed == "external_link" }
    }

    @Test
    fun externalLinkErrorsAndOwnDomain() {
        // Five calls publish the four errors listed below, in that order. The tracked title is
        // article_error after the first three calls and article_not_found after the offline ones.
        delegate(self = true).externalDeepLinkClicked(published::add, "not a url", null, scope)
        delegate(self = false).externalDeepLinkClicked(published::add, "not a url", null, scope)
        delegate(self = false).externalDeepLinkClicked(published::add, "https://www.jaltevio.news/news/t-1", null, scope)
        assertEquals("article_error", viewed)
        offline()
        delegate(self = true).externalDeepLinkClicked(published::add, "https://elsewhere.example/a", null, scope)
        delegate(self = false).externalDeepLinkClicked(published::add, "https://elsewhere.example/a", null, scope)
        assertEquals(
            listOf(ArticleError.Generic.Fallback, ArticleError.Network.Unavailable, ArticleError.Generic.NotFound, ArticleError.Network.NoConnection)
                .map { ArticleWrapperEvent.ShowError(it) },
            published
        )
        assertEquals("article_not_found", viewed)
    }

    @Test
    fun notSelfOpensInternalLinksShowsNetworkErrorsAndIgnoresOtherArticles() {
        storeArticle(47, "https://elsewhere.example/news/t-47")
        val delegate = delegate(self = false)
        // With a stored article, the delegate publishes ShowLoading, ShowContent and then
        // OpenInternalLink; that event's ArticleUi is reused below.
        delegate.articleDeepLinkClicked(published::add, published::add, "https://elsewhere.example/news/t-47", "47", scope)
        idleUntil { published.size == 3 }
        val stored = (published[2] as ArticleWrapperEvent.OpenInternalLink).articleUi
        assertEquals(listOf(ArticleWrapperEvent.ShowLoading, ArticleWrapperEvent.ShowContent), published.take(2))

        published.clear()
        // Article 48 is not served, so its request fails; the error event is taken from the bus
        // and fed to onArticleRequestError.
        val error = awaitEvent({ it is AnalyticsEvent.ArticleErrorEvent && it.articleId == "48" }) {
            delegate.articleDeepLinkClicked(published::add, published::add, "jaltevio://article/48", "48", scope)
        } as AnalyticsEvent.ArticleErrorEvent
        // A loaded article 99 does not match the pending 48 and publishes nothing. The error gives
        // Network.Unavailable, and a loaded 48 gives ShowContent, after the ShowLoading from the
        // click.
        delegate.onArticleLoadedFromRemote(published::add, published::add, Article("99", stored))
        delegate.onArticleRequestError(published::add, error, scope)
        delegate.onArticleLoadedFromRemote(published::add, published::add, Article("48", stored))
        assertEquals(
            listOf(ArticleWrapperEvent.ShowLoading, ArticleWrapperEvent.ShowError(ArticleError.Network.Unavailable), ArticleWrapperEvent.ShowContent),
            published
        )
    }

    @Test
    fun pagerShowsTheArticlesItIsGivenAndThrowsOutsideThem() {
        val screen = Robolectric.buildActivity(ArticleWrapperActivity::class.java).setup().get()
        val articles = listOf(1, 2).map { ArticleUi("$it", "$it", "news_uk", "news", "T $it", null, null, false, false) }
        // The adapter is given its articles directly; notifyDataSetChanged is needed before the
        // pager builds its pages.
        screen.pagerAdapter.setArticles(articles)
        screen.pagerAdapter.notifyDataSetChanged()
        idleUntil { screen.text(R.id.tvArticleTitle) == "T 1" }
        assertEquals(2, screen.pagerAdapter.itemCount)
        // Position 2 lies beyond the two articles, so createFragment throws with the message
        // checked below.
        val outside = runCatching { screen.pagerAdapter.createFragment(2) }.exceptionOrNull()
        assertEquals("article doesn't exist on position[2]", outside?.message)
    }

    @Test
    fun linkDispatcherOpensTheArticleScreenForTheLink() {
        val main = Robolectric.buildActivity(Activity::class.java).setup().get()
        // For a link ending in t-123, the started intent carries the same link as its data and
        // "123" as the article_id extra.
        app.linkDispatcherDelegate.open(main, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.jaltevio.news/news/uk/t-123")))
        val started = main.started()
        assertEquals(ArticleWrapperActivity::class.java.name, started.component?.className)
        assertEquals("https://www.jaltevio.news/news/uk/t-123" to "123", started.dataString to started.getStringExtra("article_id"))
    }
}

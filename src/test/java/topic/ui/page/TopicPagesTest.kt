/*
 * Tests the topic pages for news_uk end to end against the local server. storeNewsUk saves and
 * follows the topic, serves its feed, the popular tag list, the comment files and the remote
 * config, starts the fetch and marks the device online. The first two tests render
 * TopicsPagerFragment inside Host, which records its update callbacks, and read or click the
 * visible TextViews. The remaining tests build a TopicStore directly, with trackers that append to
 * tracked, and inspect its state. Together they cover teaser order with adverts, comments and the
 * popular tag, opening articles and tags, bookmarks around sign-in, scroll-depth steps, advert
 * slots and lifecycle, and comment-count keys.
 */
package topic.ui.page

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import app.analytics.api.EventTracker
import app.analytics.api.ScrollDepth
import app.analytics.api.TopicTracker
import app.model.UserInfo
import callbacks.UpdateCallbacks
import com.arkivanov.mvikotlin.main.store.DefaultStoreFactory
import com.jaltevio.article.ui.wrapper.ArticleWrapperActivity
import com.jaltevio.domain.model.Topic
import com.jaltevio.domain.model.TopicAds
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import com.jaltevio.domain.model.auth.SsoEvent.Trigger
import com.jaltevio.main.App
import com.jaltevio.main.R
import com.jaltevio.topic.ui.pager.TopicsPagerFragment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import model.ResourceResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import page.TopicStore
import page.TopicStore.ViewIntent
import teaser.ArticleWrapper
import teaser.TeaserItem
import testing.LocalServer
import testing.await

/**
 * The very tall screen lets the teasers of these short feeds be shown at once, so page() can read
 * the whole list without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class TopicPagesTest {

    @get:Rule
    val server = LocalServer()
    /**
     * A getter rather than a stored value, so each access reads the Application Robolectric made
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Filled only by the trackers that recordingStore wires into the store.
     */
    private val tracked = mutableListOf<String>()

    /**
     * The activity hosting the pager must implement UpdateCallbacks; updates records each call in
     * order as "new key" or "updated key".
     */
    class Host : AppCompatActivity(), UpdateCallbacks {
        val updates = mutableListOf<String>()
        override fun onNewArticlesAvailable(topicKey: String) { updates += "new $topicKey" }
        override fun onTopicUpdated(topicKey: String) { updates += "updated $topicKey" }
    }

    /** Stores and fetches the followed topic news_uk (tag 5, "100% Brexit", on ids <= 2), the tag's feed, the comments service's files; online. */
    private fun storeNewsUk(vararg ids: Int, adUnit: String? = "unit-1", popularTags: Boolean = true) {
        // Ads are attached only when adUnit is not null, which lets a test store the topic with no
        // ad unit.
        val topic = Topic("news_uk", "news", "UK", "${server.url}feeds/news_uk", false, true, ads = adUnit?.let(::TopicAds))
        app.tacoHelper.saveTopics(app.mirrorDatabaseHelper.writableDatabase, listOf(topic))
        // Resetting the secondary follows makes the stored topic followed, so the pager shows a
        // page for it.
        app.tacoHelper.resetSecondaryFollowTopics(app.mirrorDatabaseHelper.writableDatabase)
        app.configurationStorage.setListApiUrl("${server.url}lists/")
        server.put("feeds/news_uk", feed(*ids))
        // Tag 5's list serves articles 1 and 9; in the first test only T 9 appears in the tag
        // block.
        server.put("lists/tags/5", feed(1, 9))
        server.put("comments/sites/news.example", """{"siteName":"jal"}""")
        // The count for article 1 is found under jal-prod-1, giving "3 comments"; the plain key 2
        // matches nothing, so T 2 shows 0.
        server.put("comments/counts/jal", """[{"key":"jal-prod-1","count":3},{"key":"2","count":7}]""")
        server.put("remote_config.json", """{"enable_popular_tags":$popularTags}""")
        // The remote config is fetched, blocking, before the topic request, so the popular-tags
        // flag is already in force when the page is built.
        app.remoteConfig.fetch().blockingAwait()
        app.topicRequestManager.requestTopics(listOf(topic))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // Giving the active network the internet capability makes the network checks report
        // online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    private fun feed(vararg ids: Int) = ids.joinToString(",", "[", "]") {
        // Only ids 1 and 2 carry tag 5, so those articles can lead to the popular tag.
        val tags = if (it <= 2) """[{"id":5,"name":"100% Brexit"}]""" else "[]"
        """{"data":{"id":$it,"type":"news","attributes":{"title":"T $it","url":"http://news.example/$it","checksum":"c$it",""" +
            """"createdDate":"2024-01-01","publishedDate":"2024-01-02","lastModifiedDate":"2024-01-03","tags":$tags,"hasComments":true}}}"""
    }

    private fun openPages(): Host {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        app.authNavigation.attach(host.supportFragmentManager)
        // commitNow attaches the pager fragment synchronously, so its pages exist as soon as this
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, TopicsPagerFragment(), "pager").commitNow()
        return host
    }

    /**
     * Flattens the view tree depth first, each parent before its children, so texts keep their
     * on-screen order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    private fun Host.texts() = views(window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }

    private fun Host.page() = texts().map { it.text.toString() }

    /**
     * Clicks the first shown TextView with exactly this text, or its parent when the TextView has
     * no listener of its own, as with teaser titles.
     */
    private fun Host.click(text: String) =
        texts().first { it.text.toString() == text }.let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

    /**
     * Each call takes the next started intent off the shadow's queue, or null when there is none,
     * so an intent is read only once.
     */
    private fun Host.opened(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun pageShowsTeasersAdvertsCommentsAndThePopularTagAndReportsNewArticles() {
        storeNewsUk(1, 2, 3, 4, 5)
        val host = openPages()
        await { "Advert 1" in host.page() && "More on 100% Brexit" in host.page() }
        // With five articles, the order is T 1–T 3, then the tag block (tag name, T 9, "More on"),
        // then T 4, then Advert 1 after the fourth article, then T 5.
        assertEquals(
            listOf("T 1", "3 comments", "Bookmark", "T 2", "0 comments", "Bookmark", "T 3", "0 comments", "Bookmark",
                "100% Brexit", "T 9", "0 comments", "Bookmark", "More on 100% Brexit", "T 4", "0 comments", "Bookmark", "Advert 1",
                "T 5", "0 comments", "Bookmark"),
            host.page()
        )

        // The feed swaps article 5 for article 6, and following the topic again triggers a fetch
        // that the page and the host both see.
        server.put("feeds/news_uk", feed(1, 2, 3, 4, 6))
        app.topicRepository.setTopicFollowed("news_uk", true)
        await { "T 6" in host.page() && host.updates.isNotEmpty() }
        // The host hears "updated news_uk" before "new news_uk".
        assertEquals(listOf("updated news_uk", "new news_uk"), host.updates)
    }

    @Test
    fun pageOpensArticlesAndTagsAndBookmarksAfterSignIn() {
        storeNewsUk(1, 2, 3)
        val host = openPages()
        await { "More on 100% Brexit" in host.page() }

        // The article screen opened holds the topic's articles: a swipe shows the next one
        host.click("T 2")
        // The article screen is built from the intent the teaser click started.
        val screen = Robolectric.buildActivity(ArticleWrapperActivity::class.java, host.opened()).setup().get()
        val pager = screen.findViewById<ViewPager2>(R.id.vpArticleWrapper)
        // The title is read from the fragment the ViewPager2 adapter tags "f" plus the current
        // position.
        val shown = { screen.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")?.view?.findViewById<TextView>(R.id.tvArticleTitle)?.text?.toString() }
        await { shown() == "T 2" }
        pager.beginFakeDrag()
        // A fake drag left by nine tenths of the width settles on the next page.
        pager.fakeDragBy(-pager.width * 0.9f)
        pager.endFakeDrag()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("T 3", shown())
        // The popular tag teaser's clicks wait out their debounce
        host.click("T 9")
        host.click("More on 100% Brexit")
        // Advancing the clock two seconds lets both debounced clicks fire before their intents are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val opened = mutableListOf<String?>()
        // Collects started intents as "data or title|topic_key" until two have arrived.
        await { host.opened()?.let { opened += "${it.dataString ?: it.getStringExtra("activity_title")}|${it.getStringExtra("topic_key")}" }; opened.size == 2 }
        // Article 9 opens by its URL with no topic key, while "More on" opens the tag by name with
        // key tag_5.
        assertEquals(setOf("http://news.example/9|null", "100% Brexit|tag_5"), opened.toSet())

        // Signed out, a bookmark asks to sign in first; once signed in from there, it is set
        host.click("Bookmark")
        // Signed out, the bookmark opens the login_or_register screen and nothing is stored yet.
        await { host.supportFragmentManager.findFragmentByTag("login_or_register") != null }
        assertEquals(emptyList<String>(), app.bookmarksRepository.getArticles().blockingFirst().map { it.id })
        // A successful sign-in event with the Bookmarks teaser origin completes the pending
        // bookmark, so the first teaser then reads "Bookmarked".
        app.ssoRepository.handleSsoEvent(ResourceResult.success(UserInfo(userId = "u1")), SsoEventOrigin.Bookmarks(Trigger.Teaser))
        await { host.page().take(3) == listOf("T 1", "3 comments", "Bookmarked") }
    }

    /**
     * Builds a store for news_uk from the app's own repositories, except that bookmark events and
     * scroll depth are recorded into tracked; init() starts it before it is returned.
     */
    private fun recordingStore(): TopicStore {
        val events = object : EventTracker {
            override fun trackBookmarkAdded(topicKey: String, articleId: String, isPuzzle: Boolean) { tracked += "added $articleId" }
            override fun trackBookmarkRemoved(topicKey: String, articleId: String, isPuzzle: Boolean) { tracked += "removed $articleId" }
        }
        // Delegation passes every other TopicTracker call on to the app's tracker.
        val topics = object : TopicTracker by app.topicTracker {
            override fun trackScrollDepth(topicKey: String, scrollDepth: ScrollDepth) { tracked += scrollDepth.name }
        }
        return TopicStoreFactory(DefaultStoreFactory()) {
            TopicExecutor(
                app.topicRepository, app.articleRepository, app.commentsRepository, app.ssoRepository, app.bookmarksRepository,
                events, app.advertsRepository, app.networkChecker, app.flavorConfig, app.deviceConfig, app.remoteConfig, topics,
                Dispatchers.Main, Dispatchers.IO
            )
        }.create("news_uk").also { it.init() }
    }

    /** The feed of news_uk now holds [ids]: fetched, and the page refreshed. */
    private fun refetch(store: TopicStore, vararg ids: Int) {
        server.put("feeds/news_uk", feed(*ids))
        // The topic is fetched again before the Refresh intent, so the store rebuilds its teasers
        // from the new feed.
        app.topicRequestManager.requestTopics(listOf(app.topicRepository.getTopic("news_uk")))
        store.accept(ViewIntent.Refresh)
    }

    private fun TopicStore.kinds() = state.teasers.map { it.javaClass.simpleName }

    @Test
    fun scrollDepthIsTrackedInItsStepsAndASignedInBookmarkToggles() {
        storeNewsUk(1)
        val store = recordingStore()
        // The depths map to steps as 5→none, 10→10%, 50→25%, 75→75%, 95→90%, 100 and 120→100%;
        // each intent is tracked, including the repeated 100%.
        listOf(5, 10, 50, 75, 95, 100, 120).forEach { store.accept(ViewIntent.ScrollDepthIntent(it)) }
        assertEquals(listOf("SCROLL_NONE", "SCROLL_10_PERCENT", "SCROLL_25_PERCENT", "SCROLL_75_PERCENT", "SCROLL_90_PERCENT",
            "SCROLL_100_PERCENT", "SCROLL_100_PERCENT"), tracked)

        app.ssoRepository.saveSession(UserInfo(userId = "u1"))
        // The first stored article of news_uk, which is article 1.
        val article = app.articleRepository.observeSolriRaByKey("news_uk").blockingGet()[0]
        store.accept(ViewIntent.BookmarkClick(ArticleWrapper(article, ArticleWrapper.TEASER)))
        await { "added 1" in tracked }
        // A copy marked as already bookmarked makes the same click remove the bookmark.
        store.accept(ViewIntent.BookmarkClick(ArticleWrapper(article.copy(isBookmarked = true), ArticleWrapper.TEASER)))
        await { "removed 1" in tracked }
        assertEquals(emptyList<String>(), app.bookmarksRepository.getArticles().blockingFirst().map { it.id })
    }

    @Test
    fun advertsFillTheirSlotsInOrderOnceTheFeedIsStoredAndAreKeptOnRefresh() {
        // The first refresh runs before the feed is stored: no slots yet
        storeNewsUk(popularTags = false)
        // The store starts before the topic has been fetched, so its first teaser list has no
        // articles to place slots among.
        val store = recordingStore()
        await { store.state.topic != null }
        // Eight articles give ten teasers, eight articles and two advert slots, and every loaded
        // advert comes from unit-1.
        refetch(store, 1, 2, 3, 4, 5, 6, 7, 8)
        await { store.state.teasers.size == 10 }
        val adverts = store.state.teasers.filterIsInstance<TeaserItem.LoadedAdvert>().map { it.advert }
        assertEquals(listOf("unit-1"), adverts.map { it.unitId }.distinct())
        // One more slot than adverts loaded: it stays empty
        refetch(store, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
        // Twelve articles give fifteen teasers, twelve articles and three slots.
        await { store.state.teasers.size == 15 }
        // The two earlier adverts keep their numbers and order after the refresh, and the third
        // slot stays empty as null.
        assertEquals(adverts.map { it.number } + listOf(null),
            store.state.teasers.filter { it !is TeaserItem.Article }.map { (it as? TeaserItem.LoadedAdvert)?.advert?.number })
        store.accept(ViewIntent.Pause)
        // Pausing the store pauses each loaded advert.
        assertEquals(listOf("PAUSED", "PAUSED"), adverts.map { it.state.name })
        store.accept(ViewIntent.Destroy)
        store.accept(ViewIntent.Resume)
        // Resume after Destroy leaves the adverts destroyed.
        assertEquals(listOf("DESTROYED", "DESTROYED"), adverts.map { it.state.name })
    }

    @Test
    fun withoutAnAdUnitOrThePopularTagsFlagSlotsStayEmptyAndNoTagIsFetched() {
        storeNewsUk(1, 2, 3, 4, adUnit = null, popularTags = false)
        val store = recordingStore()
        await { store.state.topic != null }
        // Four articles still get one slot, of the plain Advert kind, because no ad unit is set to
        // load it.
        assertEquals(listOf("Article", "Article", "Article", "Article", "Advert"), store.kinds())
        assertEquals(true, store.state.popularTagTeaser!!.isEmpty())
        // With the flag off, the tag topic is never followed.
        assertEquals(emptyList<String>(), app.tacoHelper.getFollowedTopics().map { it.key })
    }

    @Test
    fun aPopularTagThatCannotBeFollowedLeavesItsTeaserEmpty() {
        storeNewsUk(1, 2)
        // Removing the list API URL from the stored configuration leaves the tag without a URL to
        // follow.
        app.getSharedPreferences("configuration_storage", Context.MODE_PRIVATE).edit().remove("list_api_url").commit()
        val store = recordingStore()
        await { store.state.topic != null }
        assertEquals(true, store.state.popularTagTeaser!!.isEmpty())
    }

    @Test
    fun commentCountsNeedTheSitesKeysAndAnUnknownHostLeavesThemAlone() {
        storeNewsUk(1, 2)
        // Only keys of the form jal-prod-<id> are matched: jal-1 is ignored, so article 1 shows 0
        // and article 2 shows 7.
        server.put("comments/counts/jal", """[{"key":"jal-prod-2","count":7},{"key":"jal-1","count":3}]""")
        val store = recordingStore()
        val counts = { store.state.teasers.filterIsInstance<TeaserItem.Article>().map { it.article.commentCount } }
        await { counts() == listOf(0, 7) }

        server.put("comments/counts/jal", """[{"key":"jal-prod-1","count":4}]""")
        // Without the site file the host is unknown, so after the refetch all three articles show
        // 0, even article 1, whose count now reads 4.
        File(server.data, "comments/sites/news.example").delete()
        refetch(store, 1, 2, 3)
        await { counts().size == 3 }
        // Thirty short loops let any late count update arrive before the final check.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(listOf(0, 0, 0), counts())
    }
}

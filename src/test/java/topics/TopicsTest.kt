/*
 * Tests the topic repository, the single-topic screen and its new-articles button against the
 * local server. store() saves topics as a config sync would, and feeds are served as JSON arrays
 * of article documents. A listener collects AnalyticsEvents from the moment the test instance is
 * made until it is cancelled after each test. Fetches are counted as TopicUpdated(key, false)
 * events, checked either with await or with assertFetches, which drains the looper for a while
 * before comparing.
 */
package topics

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.model.UserInfo
import com.jaltevio.domain.model.Author
import com.jaltevio.domain.model.Tag
import com.jaltevio.domain.model.Topic
import com.jaltevio.main.App
import com.jaltevio.main.R
import com.jaltevio.topic.ui.single.SingleTopicActivity
import events.Analytics
import events.AnalyticsEvent
import events.AnalyticsEvent.TopicEvent.TopicUpdated
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.LocalServer
import testing.await

@RunWith(RobolectricTestRunner::class)
class TopicsTest {

    @get:Rule
    val server = LocalServer()
    /**
     * Getters so that each read uses the Application and repository of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val repository get() = app.topicRepository

    /** The app's event bus, as heard during the test. */
    private val events = CopyOnWriteArrayList<AnalyticsEvent>()
    /**
     * The Unconfined dispatcher runs the collector on whichever thread emits, so events land
     * without the looper running; the copy-on-write list allows reading while other threads
     * append.
     */
    private val listener = CoroutineScope(Dispatchers.Unconfined).launch { Analytics.events().collect { events += it } }

    @After
    fun stopListening() = listener.cancel()

    private fun topic(key: String, default: Boolean = false, premium: Boolean = false) =
        Topic(key, key.substringBefore('_'), "N $key", "${server.url}feeds/$key", premium, default)

    /** Stores [topics] as a config sync does (the default ones followed) and the list API URL. */
    private fun store(vararg topics: Topic) {
        val db = app.mirrorDatabaseHelper.writableDatabase
        app.tacoHelper.saveTopics(db, topics.toList())
        // Follows are reset only when none exist, so a second store keeps the follows made in
        // between.
        if (app.tacoHelper.getSecondaryFollowTopicKeys().isEmpty()) app.tacoHelper.resetSecondaryFollowTopics(db)
        app.configurationStorage.setListApiUrl("${server.url}lists/")
    }

    private fun feed(vararg ids: Long) = ids.joinToString(",", "[", "]") {
        """{"data":{"id":$it,"type":"news","attributes":{"title":"T $it","checksum":"c$it","createdDate":"2024-01-01",""" +
            """"publishedDate":"2024-01-02","lastModifiedDate":"2024-01-03"}}}"""
    }

    /**
     * Only events equal to TopicUpdated(key, false) are counted; the button test expects the true
     * form.
     */
    private fun fetches(topicKey: String) = events.count { it == TopicUpdated(topicKey, false) }

    /** Gives a wrongly scheduled fetch time to show, then checks the count. */
    private fun assertFetches(count: Int, topicKey: String) {
        // Thirty loops of draining and a 10 ms sleep give a wrongly scheduled fetch about 300 ms
        // to show up.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(count, fetches(topicKey))
    }

    @Test
    fun topicsAreSelectedAndTagsAndAuthorsFollowed() {
        store(topic("news_uk", default = true), topic("news_world"), topic("sport_golf"))
        // After the first store only the default topic is selected.
        assertEquals(listOf("news_uk"), repository.getSelectedTopics().map { it.key })
        assertTrue(repository.observeSyncTime().blockingGet() > 0)

        repository.setTopicSelected("sport_golf", true).blockingAwait()
        repository.followTag(Tag(5, "Brexit")).blockingAwait()
        repository.setAuthorFollowed(Author("a1", "Ann", "ann.jpg", null, null, false), true).blockingAwait()
        // A later config sync keeps the tag and author topics
        store(topic("news_uk", default = true), topic("news_world"), topic("sport_golf"))

        // The listed topics are the selected ones plus the followed author topic; the followed tag
        // topic does not appear here.
        assertEquals(listOf("news_uk", "sport_golf", "reporter_a1"), repository.observeTopics().blockingGet().map { it.key })
        // Followed topics are grouped by group key, in this order: news, sport, reporter.
        assertEquals(
            listOf("news" to listOf("news_uk"), "sport" to listOf("sport_golf"), "reporter" to listOf("reporter_a1")),
            repository.getFollowedTopics().blockingGet().map { group -> group.key to group.topics.map { it.key } }
        )
        assertEquals(listOf("reporter_a1"), repository.getFollowedTopicsList().map { it.key })
        val tag = repository.observeTopic(repository.getTopicKey(Tag(5, "Brexit"))).blockingGet()
        // The tag topic's URL is the list API URL plus tags/5 and the platform and version query,
        // and the tag is not selected.
        assertEquals("Brexit|${server.url}lists/tags/5?platform=android&version=1|false", "${tag.name}|${tag.url}|${tag.isSelected}")
        assertEquals("${server.url}lists/authors/a1?platform=android&version=1", repository.getTopic("reporter_a1").url)
        assertEquals("a1", repository.getAuthorIdForTopic("reporter_a1"))

        repository.setTopicSelected("sport_golf", false).blockingAwait()
        assertFalse(repository.observeTopic("sport_golf").blockingGet().isSelected)
        // Deselecting sport_golf leaves news_uk and the author topic.
        assertEquals(listOf("news_uk", "reporter_a1"), repository.observeTopics().blockingGet().map { it.key })
    }

    @Test
    fun selectedTopicsAreRefreshedWhenForcedOrOnceTheIntervalPassed() {
        store(topic("news_uk", default = true))
        server.put("feeds/news_uk", feed(7, 8))

        // The first refresh that is not forced fetches news_uk once and stores its two articles
        // and the sync time.
        repository.refreshSelectedTopics(false)
        await { fetches("news_uk") == 1 }
        assertEquals(listOf("T 7", "T 8"), app.articleRepository.observeSolriRa("news_uk", 10).blockingGet().map { it.title })
        assertTrue(repository.getLastSyncTime().blockingGet() > 0)

        // A second refresh within the interval fetches nothing, while a forced one fetches again.
        repository.refreshSelectedTopics(false)
        assertFetches(1, "news_uk")
        repository.refreshSelectedTopics(true)
        await { fetches("news_uk") == 2 }
    }

    @Test
    fun followingFetchesTheTopicAndUnfollowingOnlyAStaleOne() {
        store(topic("news_world"))
        server.put("feeds/news_world", feed(9))
        // A topic that has never been fetched is stale.
        assertTrue(repository.isStale("news_world"))

        // Even setting followed to false fetches a stale topic; once fresh, the same call fetches
        // nothing, while following fetches again.
        repository.setTopicFollowed("news_world", false)
        await { fetches("news_world") == 1 }
        assertFalse(repository.isStale("news_world"))
        repository.setTopicFollowed("news_world", false)
        assertFetches(1, "news_world")
        repository.setTopicFollowed("news_world", true)
        await { fetches("news_world") == 2 }
    }

    @Test
    fun premiumTopicsAreKeptOnlyWhileSubscriptionsAreEnabled() {
        store(topic("news_uk", default = true), topic("news_plus", default = true, premium = true))
        // The premium topic is left out while subscriptions are off.
        assertEquals(listOf("news_uk"), repository.observeTopics().blockingGet().map { it.key })

        server.put("remote_config.json", """{"enable_subscription":true}""")
        // Once the remote config enables subscriptions, the premium topic is listed after news_uk.
        app.remoteConfig.fetch().blockingAwait()
        assertEquals(listOf("news_uk", "news_plus"), repository.observeTopics().blockingGet().map { it.key })
    }

    /**
     * Opens the single-topic screen with the topic key and a title in the extras.
     */
    private fun openTopic(key: String) = Robolectric.buildActivity(
        SingleTopicActivity::class.java,
        Intent(app, SingleTopicActivity::class.java).putExtra("topic_key", key).putExtra("activity_title", "Title $key")
    ).setup().get()

    @Test
    fun singleTopicScreenLoadsTheTopicFollowsItAndIsTracked() {
        store(topic("news_uk"))
        // A saved session counts as signed in, which following needs.
        app.ssoRepository.saveSession(UserInfo(userId = "u1"))
        val activity = openTopic("news_uk")
        val follow = activity.findViewById<Button>(R.id.btnSingleTopicFollow)
        await { follow.isVisible }
        // These preferences record the topic on screen: view_id holds the key and view_title the
        // topic name, and leaving the screen removes them.
        val chartbeat = app.getSharedPreferences("chartbeat", Context.MODE_PRIVATE)
        assertEquals("Title news_uk|Follow", "${activity.findViewById<TextView>(R.id.tvSingleTopicTitle).text}|${follow.text}")
        assertEquals("news_uk|N news_uk", "${chartbeat.getString("view_id", null)}|${chartbeat.getString("view_title", null)}")
        assertTrue(app.topicFeed.isLoading)

        follow.performClick()
        // A signed-in follow selects the topic, relabels the button to Unfollow and reports the
        // topic detail screen.
        await {
            follow.text == "Unfollow" && repository.isTopicSelected("news_uk") &&
                events.contains(AnalyticsEvent.Screen(AnalyticsEvent.ScreenName.TOPIC_DETAIL))
        }

        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back finishes the activity and removes the stored view id.
        assertTrue(activity.isFinishing && !chartbeat.contains("view_id"))
    }

    @Test
    fun signedOutFollowAsksToSignInAndAMissingTopicFailsToLoad() {
        store(topic("news_uk"))
        val activity = openTopic("news_uk")
        val follow = activity.findViewById<Button>(R.id.btnSingleTopicFollow)
        await { follow.isVisible }
        follow.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Signed out, the click only shows a toast: the label stays Follow and the topic is not
        // selected.
        assertEquals("Sign in to follow topics.", ShadowToast.getTextOfLatestToast())
        assertEquals("Follow", follow.text)
        assertFalse(repository.isTopicSelected("news_uk"))

        val missing = openTopic("news_none")
        // An unknown key shows the message view and keeps the follow button hidden.
        await { missing.findViewById<TextView>(R.id.tvSingleTopicMessage).isVisible }
        assertFalse(missing.findViewById<Button>(R.id.btnSingleTopicFollow).isVisible)
    }

    @Test
    fun newArticlesButtonReloadsThePageOnScreen() {
        // Adding the button to a FrameLayout gives it margin layout params, which
        // attachTopicButton sets.
        val button = Button(app).also { FrameLayout(app).addView(it) }
        val page = object : TopicPage {
            override fun topicKey() = "news_uk"
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
        }
        // Attaching sets the bottom margin to 48, and a click reports TopicUpdated for the page's
        // key with true.
        SingleTopicActivity.attachTopicButton(button, { page }, 48)
        button.performClick()
        assertEquals(48, (button.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        assertTrue(events.contains(TopicUpdated("news_uk", true)))
    }
}

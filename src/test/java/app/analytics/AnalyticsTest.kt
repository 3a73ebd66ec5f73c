/*
 * Robolectric tests of the trackers, Chartbeat manager and lifecycle callbacks that
 * AnalyticsModule creates. Each tracker gets a repository that records every event and then passes
 * it to the app's own repository, so tests can check event names and bundles by position.
 * Chartbeat state is read back from the "chartbeat" shared preferences after each step.
 */
package app.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.analytics.api.AnalyticsConfig
import app.analytics.api.ChartbeatConfig
import app.analytics.api.ScrollDepth
import app.analytics.firebase.FirebaseAnalyticsRepository
import app.model.UserInfo
import com.jaltevio.main.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /** The events as they reach App's FirebaseAnalyticsRepositoryImpl, which logs them on. */
    private val logged = mutableListOf<Pair<String, Bundle>>()
    /**
     * Keeps events in call order, so the logged indices used below follow the order of the tracker
     * calls.
     */
    private val repository = object : FirebaseAnalyticsRepository {
        override fun logEvent(name: String, params: Bundle) {
            logged += name to params
            app.firebaseAnalyticsRepository.logEvent(name, params)
        }
    }

    /**
     * Read again on each access, so it always reflects the latest writes.
     */
    private val chartbeat get() = app.getSharedPreferences("chartbeat", Context.MODE_PRIVATE)

    private fun loggedNames() = logged.map { it.first }

    @Test
    fun trackersLogToFirebaseAndTellChartbeat() {
        val topics = AnalyticsModule.createTopicTracker(repository, app.chartbeatManager)
        topics.trackTopicLoaded("news_uk", "UK")
        topics.trackScrollDepth("news_uk", ScrollDepth.SCROLL_75_PERCENT)
        AnalyticsModule.createEventTracker(repository, app.chartbeatManager).trackBookmarkAdded("news_uk", "a1", false)
        // The expected string joins view_id, view_title, account and engaged, in that order.
        assertEquals("news_uk|UK|jaltevio-android|2", chartbeat.all.let { "${it["view_id"]}|${it["view_title"]}|${it["account"]}|${it["engaged"]}" })

        // The not-found page replaces the topic as the current Chartbeat view.
        AnalyticsModule.createPageViewTracker(repository, app.chartbeatManager).trackNotFound("a2")
        assertEquals("a2", chartbeat.getString("view_id", null))
        AnalyticsModule.createShortcutTracker(repository).trackTopicOpened("news_uk")
        AnalyticsModule.createAnalyticsTracker(repository, app.chartbeatManager, app.advertisingIdRepository)
            .trackSsoSuccess(UserInfo(userId = "u1"), "email")
        topics.trackClose()

        // trackTopicLoaded and trackNotFound are both expected to log screen_view.
        assertEquals(
            listOf("screen_view", "scroll_depth", "bookmark_added", "screen_view", "shortcut_topic_opened", "login", "topic_close"),
            loggedNames()
        )
        assertEquals(75, logged[1].second.getInt("percent"))
        assertEquals("a2", logged[3].second.getString("item_id"))
        assertEquals("u1|email", logged[5].second.let { "${it.getString("user_id")}|${it.getString("method")}" })
        // Closing the topic is expected to clear the Chartbeat view.
        assertNull(chartbeat.getString("view_id", null))
    }

    @Test
    fun analyticsTrackerKeepsTheAdvertisingIdItWasMadeWith() {
        val id = app.advertisingIdRepository.advertisingId()
        val tracker = AnalyticsModule.createAnalyticsTracker(repository, app.chartbeatManager, app.advertisingIdRepository)
        // Changes the stored advertising id only after the tracker has been made.
        app.getSharedPreferences("advertising", Context.MODE_PRIVATE).edit().putString("id", "reset").commit()

        tracker.trackLoginStarted()
        tracker.trackSsoError(401)

        // Both events must still carry the id read before the change, so the tracker keeps the id
        // it was made with.
        assertEquals(listOf(id, id), logged.map { it.second.getString("advertising_id") })
        assertEquals(401, logged[1].second.getInt("code"))
    }

    @Test
    fun chartbeatLeavesThePageWhenTheLastActivityStops() {
        app.chartbeatManager.trackView("news_uk", "UK")
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()

        // With the second activity still started, the view must survive.
        first.pause().stop()
        assertEquals("news_uk", chartbeat.getString("view_id", null))
        second.pause().stop()
        assertNull(chartbeat.getString("view_id", null))
    }

    @Test
    fun chartbeatOffRecordsNothing() {
        // A config with Chartbeat disabled.
        val off = AnalyticsConfig(ChartbeatConfig(isEnabled = false))
        AnalyticsModule.createChartbeatManager(app, off, app.flavorConfig).trackView("news_uk", "UK")
        // The disabled manager writes nothing.
        assertEquals(emptyMap<String, Any>(), chartbeat.all)

        app.chartbeatManager.trackView("news_uk", "UK")
        // Callbacks made from the disabled config must not clear the view set by the app's enabled
        // manager when an activity stops.
        val callbacks = AnalyticsModule.createLifecycleCallbacks(off)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        callbacks.onActivityStarted(activity)
        callbacks.onActivityStopped(activity)
        assertEquals("news_uk", chartbeat.getString("view_id", null))
    }
}

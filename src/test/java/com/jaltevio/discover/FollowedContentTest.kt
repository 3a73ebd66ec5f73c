/*
 * Exercises the followed topics fragment inside a bare AppCompatActivity. store writes three
 * topics to the mirror database and follows the chosen ones, and open attaches the fragment with a
 * callback that records its edit and empty notifications in calls. Each row carries a FollowedItem
 * tag, and shown renders the rows as their names with "*" on selected items, so the assertions
 * compare one string. The tests cover phone and tablet layouts, opening a topic, edit mode,
 * dropping of repeated clicks, and deleting with a snackbar undo.
 */
package com.jaltevio.discover

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.flexbox.FlexboxLayoutManager
import com.jaltevio.discover.ui.followedcontent.FollowedContentCallback
import com.jaltevio.discover.ui.followedcontent.FollowedTopicsFragment
import com.jaltevio.domain.model.Topic
import com.jaltevio.main.App
import com.jaltevio.topic.ui.single.SingleTopicActivity
import discover.R
import model.FollowedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FollowedContentTest {

    /**
     * A getter is used so each access reads the application of the current test, since Robolectric
     * creates one per test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Holds the callback notifications in the order they arrive.
     */
    private val calls = mutableListOf<String>()
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: FollowedTopicsFragment
    private val list get() = activity.findViewById<RecyclerView>(R.id.followed_content_list)
    /**
     * Only the rows currently laid out as children are listed, not every adapter item.
     */
    private val rows get() = (0 until list.childCount).map { list.getChildAt(it) }
    /**
     * For example, with both topics followed and only Brexit selected, shown is "UK, Brexit*"; a
     * row whose tag is not a FollowedItem throws.
     */
    private val shown get() = rows.map { it.tag as FollowedItem }.joinToString { it.name + if (it.isSelected) "*" else "" }
    /**
     * Stays null until a snackbar with an action is on screen.
     */
    private val undo get() = activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)

    /** Stores news_uk, news_world and tag_5; those in [followed] are followed. */
    private fun store(vararg followed: String) {
        // All three topics are saved with both flags false, and only the keys passed in are then
        // marked through setTopicSelected.
        app.tacoHelper.saveTopics(app.mirrorDatabaseHelper.writableDatabase, listOf(
            Topic("news_uk", "news", "UK", "u", false, false), Topic("news_world", "news", "World", "w", false, false),
            Topic("tag_5", "tag", "Brexit", "t", false, false)
        ))
        followed.forEach { app.tacoHelper.setTopicSelected(it, true) }
    }

    private fun open() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = FollowedTopicsFragment()
        fragment.setCallback(object : FollowedContentCallback {
            override fun setEditMode(isEditMode: Boolean) { calls += "edit $isEditMode" }
            override fun setEmpty(isEmpty: Boolean) { calls += "empty $isEmpty" }
        })
        // commitNow adds the fragment before open returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    /**
     * Advances the main looper's clock by the given time and runs the tasks that fall due in it;
     * the default is 20 ms.
     */
    private fun idle(millis: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls up to 300 times, each time moving the looper 10 ms and sleeping 10 ms of real time so
     * background threads can progress. It gives up after about three seconds of each.
     */
    private fun await(done: () -> Boolean) {
        repeat(300) {
            idle(10)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * first throws if no laid-out row has that name.
     */
    private fun row(name: String) = rows.first { (it.tag as FollowedItem).name == name }

    @Test
    fun listsTheFollowedItemsOnAPhoneAndTellsTheScreen() {
        store("news_uk", "tag_5")
        open()
        await { shown == "UK, Brexit" }
        // The default phone configuration gets a linear layout.
        assertTrue(list.layoutManager is LinearLayoutManager)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.followed_empty_text).visibility)
        // Exactly these two notifications are expected, in this order.
        assertEquals(listOf("edit false", "empty false"), calls)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun nothingFollowedShowsTheEmptyStateOnATablet() {
        store()
        open()
        val animation = activity.findViewById<LottieAnimationView>(R.id.followed_empty_animation)
        // The check waits for the empty-state animation to finish loading its composition.
        await { animation.composition != null }
        assertTrue(list.layoutManager is FlexboxLayoutManager)
        assertEquals("Follow topics, tags and authors to find them here.", activity.findViewById<TextView>(R.id.followed_empty_text).text)
        assertTrue(animation.isShown)
        assertTrue(calls.contains("empty true"))
    }

    @Test
    fun editModeTogglesItemsAndOtherwiseAClickOpensTheTopic() {
        store("news_uk", "tag_5")
        open()
        // A recreated view (as back from the back stack) handles each click once
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        await { shown == "UK, Brexit" }
        row("UK").performClick()
        idle()
        // The started activity receives the topic key and the display title as extras.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SingleTopicActivity::class.java.name, opened.component?.className)
        assertEquals("news_uk UK", "${opened.getStringExtra("topic_key")} ${opened.getStringExtra("activity_title")}")

        fragment.toggleEditMode()
        await { fragment.isEditMode && row("UK").findViewById<View>(R.id.followed_item_toggle).isShown }
        assertTrue(activity.findViewById<View>(R.id.followed_content_delete_button).isShown)
        // In edit mode a click toggles the selection instead of opening the topic, which the null
        // check at 441 confirms.
        row("Brexit").performClick()
        await { shown == "UK, Brexit*" }
        assertTrue(calls.contains("edit true"))
        assertNull(shadowOf(activity).nextStartedActivity)

        fragment.toggleEditMode()
        await { shown == "UK, Brexit" && !fragment.isEditMode }
        // Moving the clock 500 ms lets the long click escape the window that drops clicks
        // following too soon after the previous one.
        idle(500)
        // A long click outside edit mode enters edit mode and selects that row.
        row("UK").performLongClick()
        await { shown == "UK*, Brexit" && fragment.isEditMode }
    }

    @Test
    fun clicksWithin500msAreDropped() {
        store("news_uk")
        open()
        await { shown == "UK" }
        fragment.toggleEditMode()
        await { fragment.isEditMode }
        row("UK").performClick()
        // The second click comes within 500 ms and is dropped, so only one toggle happens.
        row("UK").performClick()
        await { shown == "UK*" }
        idle(500)
        row("UK").performClick()
        await { shown == "UK" }
    }

    @Test
    fun deletingUnfollowsTheSelectedItemsAndUndoFollowsThemAgain() {
        store("news_uk", "tag_5")
        open()
        await { shown == "UK, Brexit" }
        // The long click both enters edit mode and selects the row that delete acts on.
        row("Brexit").performLongClick()
        await { shown == "UK, Brexit*" }
        // Delete unfollows the selected items, leaves edit mode and shows a snackbar with undo.
        activity.findViewById<View>(R.id.followed_content_delete_button).performClick()
        await { shown == "UK" && undo != null }
        assertFalse(app.topicRepository.isTopicSelected("tag_5"))
        assertFalse(fragment.isEditMode)

        // Undo follows the deleted topic again and restores its row.
        undo.performClick()
        await { shown == "UK, Brexit" }
        assertTrue(app.topicRepository.isTopicSelected("tag_5"))
    }

    @Test
    fun deletingWithNothingSelectedOffersNoUndo() {
        store("news_uk")
        open()
        await { shown == "UK" }
        fragment.toggleEditMode()
        await { fragment.isEditMode }
        activity.findViewById<View>(R.id.followed_content_delete_button).performClick()
        await { !fragment.isEditMode }
        // The extra 100 ms gives any snackbar time to appear before the test checks that none is
        // shown.
        idle(100)
        assertNull(undo)
        assertEquals("UK", shown)
        assertTrue(app.topicRepository.isTopicSelected("news_uk"))
    }
}

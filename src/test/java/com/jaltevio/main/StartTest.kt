/*
 * Runs a full app start under Robolectric. The local server serves a config with two default news
 * topics and a one-article feed for each. MainActivity is launched, and the main looper is polled
 * until the rendered view tree contains the first UK story or twenty seconds pass. The tree is
 * written as indented text to target/start/screen.txt, and as a PNG only in native graphics mode.
 * The test then checks that both topics are followed and drives the new-articles button through
 * the activity's update callbacks.
 */
package com.jaltevio.main

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.core.view.isVisible
import com.jaltevio.main.ui.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowDialog
import testing.LocalServer
import testing.prepareMainScreen

/**
 * The app's start (README: the start command): the local server with a data folder made here, the
 * launcher activity in Robolectric until the config is synced, and what the screen shows written to
 * target/start/screen.txt (and screen.png with -Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The annotation targets the getter because JUnit only picks up rules from public fields or
     * methods; the rule starts a fresh server before each test.
     */
    @get:Rule
    val server = LocalServer()

    /**
     * The title is inserted without JSON escaping, so it must not contain a double quote; the url
     * points back at this test's server.
     */
    private fun article(id: Int, title: String) =
        """{"data":{"id":$id,"type":"news","attributes":{"title":"$title","url":"${server.url}news/$id","checksum":"c$id",""" +
            """"createdDate":"2024-01-01","publishedDate":"2024-01-02","lastModifiedDate":"2024-01-03"}},"included":[]}"""

    /**
     * Both topics are marked default and enabled, so the first config sync follows both;
     * topicsOrder repeats the same keys in the same order.
     */
    private fun serveData() {
        val topics = listOf("uk" to "UK news", "world" to "World news")
        server.put(
            "config.json",
            """{"iconsFontFile":"${server.url}fonts/icons.ttf","urls":{"articleApi":"${server.url}articles/",""" +
                """"listApi":"${server.url}lists/"},"topicGroups":[{"key":"news","name":"News","topics":[""" +
                topics.joinToString(",") { (key, name) ->
                    """{"key":"$key","name":"$name","url":"${server.url}feeds/$key","isDefault":true,"isDisabled":false}"""
                } + """]}],"topicsOrder":[""" + topics.joinToString(",") { """{"topicGroupKey":"news","topicKey":"${it.first}"}""" } + "]}"
        )
        server.put("fonts/icons.ttf", "icons")
        server.put("remote_config.json", """{"enable_popular_tags": false}""")
        // Ids start at 1: uk gets article 1, "First story in UK news", and world gets article 2,
        // "First story in World news"; each feed is a JSON array of one document.
        topics.forEachIndexed { i, (key, name) -> server.put("feeds/$key", "[${article(i + 1, "First story in $name")}]") }
    }

    private fun describe(view: View, indent: String, out: StringBuilder) {
        if (!view.isVisible) return
        // Ids above 0xffffff carry the package byte that resource ids have, so only those are
        // looked up by name; a failed lookup and any smaller id add no suffix.
        val id = if (view.id > 0xffffff) runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        out.append(indent).append(view.javaClass.simpleName).append(id).append(text).append('\n')
        // Hidden views are dropped together with their whole subtree, because the visibility check
        // returns before the recursion.
        if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it), "$indent  ", out) }
    }

    @Test
    fun startShowsTheMainScreenOnceTheConfigIsSynced() {
        serveData()
        prepareMainScreen()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = StringBuilder()
        // Every 50 ms the looper is drained and the dump is rebuilt from scratch; clear() returns
        // the same builder, so each pass starts empty.
        val deadline = System.currentTimeMillis() + 20_000
        while (!screen.contains("First story in UK news") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            describe(activity.window.decorView, "", screen.clear())
        }
        // Only the most recent dialog is appended, and only if it is still showing, after a marker
        // line so it stays apart from the activity tree.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { describe(it.window!!.decorView, "", screen.append("-- dialog\n")) }
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(screen.toString())
        // Drawing to a bitmap needs real rendering, so the PNG is written only when the native
        // graphics mode is configured.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            File(out, "screen.png").outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val app = RuntimeEnvironment.getApplication() as App
        // Followed keys join the group and topic keys, e.g. group news with topic uk gives
        // news_uk.
        assertTrue(app.tacoHelper.getSecondaryFollowTopicKeys().containsAll(listOf("news_uk", "news_world")))
        // Each label is matched with its quotes, so it must be the whole text of one TextView, not
        // part of a longer one.
        listOf("Jaltevio News", "First story in UK news", "My news", "Discover").forEach { assertTrue(it, screen.contains("\"$it\"")) }

        // The new articles button: shown for a page, hidden when the topic on screen is updated
        val button = activity.findViewById<View>(R.id.includeMainTopic)
        activity.onNewArticlesAvailable("news_uk")
        activity.onTopicUpdated("news_world")
        // idleFor advances the main looper clock by a second, so delayed work posted by the
        // callbacks runs before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(button.isVisible)
        activity.onTopicUpdated("news_uk")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(button.isVisible)
    }
}

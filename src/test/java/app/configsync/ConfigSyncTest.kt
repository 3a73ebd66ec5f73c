/*
 * Drives configuration sync end to end. A LocalServer rule serves JSON built by the helper
 * functions, the app's remote service fetches it, and the sync coordinator writes topics, groups,
 * onboarding pages, followed topics and properties into the mirror database. The tests then read
 * those tables back as pipe-joined rows. serveConfig has to run before config() or sync(), because
 * the fetch reads whatever the server holds at that moment. A later put replaces the earlier one,
 * so a test can sync again with a changed config. Stored topic keys are the group key and the
 * topic key joined by an underscore.
 */
package app.configsync

import com.jaltevio.main.App
import flavor.FlavorConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import request.IconsRequest
import startup.StartupViewModel
import testing.LocalServer

@RunWith(RobolectricTestRunner::class)
class ConfigSyncTest {

    @get:Rule
    val server = LocalServer()

    /**
     * A getter, so each access reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Each topic's url points at the local server's feeds path, so stored urls can be compared
     * against server.url.
     */
    private fun topic(key: String, default: Boolean = false, disabled: Boolean = false) =
        """{"key":"$key","name":"N $key","url":"${server.url}feeds/$key","isDefault":$default,"isDisabled":$disabled}"""

    private fun group(key: String, vararg topics: String) =
        """{"key":"$key","name":"G $key","topics":[${topics.joinToString(",")}]}"""

    /**
     * Each id must be "group/topic"; for example, "news/uk" becomes
     * {"topicGroupKey":"news","topicKey":"uk"}.
     */
    private fun order(vararg ids: String) =
        ids.joinToString(",") { id -> id.split("/").let { """{"topicGroupKey":"${it[0]}","topicKey":"${it[1]}"}""" } }

    /**
     * The font file url and both API urls point at the local server; font defaults to
     * fonts/icons.ttf.
     */
    private fun serveConfig(groups: String, order: String, font: String = "fonts/icons.ttf") = server.put(
        "config.json",
        """{"iconsFontFile":"${server.url}$font","urls":{"articleApi":"${server.url}articles/",""" +
            """"listApi":"${server.url}lists/"},"topicGroups":[$groups],"topicsOrder":[$order]}"""
    )

    private fun config() = app.remoteService.getConfig().blockingGet()

    private fun sync() = app.configSyncCoordinator.sync(config()).blockingAwait()

    /**
     * Every result row becomes its columns joined with "|", for example "news|G news|1"; use
     * closes the cursor.
     */
    private fun rows(sql: String): List<String> =
        app.mirrorDatabaseHelper.readableDatabase.rawQuery(sql, null).use { c ->
            List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString("|") { c.getString(it) } }
        }

    /**
     * Shared fixture: news has a default uk topic and a world topic, sport has a disabled football
     * topic, and the order puts football first.
     */
    private fun serveNewsAndSport() = serveConfig(
        group("news", topic("uk", default = true), topic("world")) + "," +
            group("sport", topic("football", disabled = true)),
        order("sport/football", "news/uk", "news/world")
    )

    @Test
    fun syncStoresTheConfigFromTheNewsApi() {
        server.put("fonts/icons.ttf", "font v1")
        serveNewsAndSport()
        sync()

        assertEquals("font v1", IconsRequest.fontFile(app).readText())
        assertEquals("${server.url}fonts/icons.ttf", app.configurationStorage.getIconsFontFileUrl())
        assertEquals("${server.url}articles/", app.configurationStorage.getArticleApiUrl())
        assertEquals("${server.url}lists/", app.configurationStorage.getListApiUrl())
        // Onboarding rows hold the group key, the group name and a third column that is 1 for news
        // and 0 for sport; only news has a default topic.
        assertEquals(listOf("news|G news|1", "sport|G sport|0"), rows("SELECT * FROM onboarding_pages ORDER BY rowid"))
        // Topics follow topicsOrder rather than group order, and the disabled football topic is
        // still stored.
        assertEquals(
            listOf("sport_football|sport|N football|${server.url}feeds/football", "news_uk|news|N uk|${server.url}feeds/uk", "news_world|news|N world|${server.url}feeds/world"),
            rows("SELECT key, group_key, name, url FROM topics ORDER BY position")
        )
        assertEquals(listOf("sport", "news"), rows("SELECT key FROM topic_groups ORDER BY position"))
        // On a first sync, only the default topic uk ends up followed.
        assertEquals(listOf("news_uk"), app.tacoHelper.getSecondaryFollowTopicKeys())
        // Sync writes the top_stories_count property with the value 20.
        assertEquals(listOf("20"), rows("SELECT value FROM properties WHERE name = 'top_stories_count'"))
    }

    @Test
    fun startupSyncsTheConfig() {
        serveNewsAndSport()
        // Constructing the view model is enough to start a sync in the background, so the test
        // polls the database every 50 ms for up to 10 s.
        StartupViewModel(app)
        val deadline = System.currentTimeMillis() + 10_000
        while (rows("SELECT key FROM topic_groups").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(listOf("sport", "news"), rows("SELECT key FROM topic_groups ORDER BY position"))
    }

    @Test
    fun iconsAreFetchedOnlyWhenTheirUrlChangesAndAFailedFetchStillSavesTheUrls() {
        server.put("fonts/icons.ttf", "font v1")
        serveNewsAndSport()
        sync()
        // The font content changes but its url stays the same, so the second sync does not
        // download it again and the file still holds v1.
        server.put("fonts/icons.ttf", "font v2")
        sync()
        assertEquals("font v1", IconsRequest.fontFile(app).readText())

        // The new font url is not served, so the download fails, yet the sync still stores the new
        // url and the new topics, and the old font file is left in place.
        serveConfig(group("news", topic("uk")), order("news/uk"), font = "fonts/missing.ttf")
        sync()
        assertEquals("${server.url}fonts/missing.ttf", app.configurationStorage.getIconsFontFileUrl())
        assertEquals(listOf("news_uk"), rows("SELECT key FROM topics"))
        assertEquals("font v1", IconsRequest.fontFile(app).readText())
    }

    @Test
    fun podcastTopicsAreDroppedOnlyWhenTheFlavorDisablesPodcasts() {
        serveConfig(group("news", topic("uk"), topic("local_podcast")), order("news/uk", "news/local_podcast"))
        // Both processors share this updater, so the flavor is the only difference between them.
        val countUpdater = TopStoriesCountUpdater(app.tacoHelper) { 0L }
        val enabled = TopicsProcessor(app.tacoHelper, FlavorConfig(), countUpdater)
        val disabled = TopicsProcessor(app.tacoHelper, FlavorConfig(podcastsEnabled = false), countUpdater)
        // local_podcast is kept with the default flavor and dropped when podcastsEnabled is false.
        assertEquals(listOf("news_uk", "news_local_podcast"), enabled.getTopics(config()).map { it.key })
        assertEquals(listOf("news_uk"), disabled.getTopics(config()).map { it.key })
    }

    @Test
    fun topicsFollowTheConfigOrderAndGroupsTheirFirstOccurrence() {
        // news/world appears twice in the order, news/gone names no topic, and hidden is in a
        // group but not in the order.
        serveConfig(
            group("news", topic("uk"), topic("world"), topic("hidden")) + "," + group("sport", topic("golf")),
            order("news/world", "sport/golf", "news/uk", "news/world", "news/gone")
        )
        sync()
        // Duplicates are kept, unknown ids are dropped, and topics missing from the order are not
        // stored. Groups are ordered by first appearance, so news (from world) comes before sport.
        assertEquals(
            listOf("news_world", "sport_golf", "news_uk", "news_world"),
            rows("SELECT key FROM topics ORDER BY position")
        )
        assertEquals(listOf("news", "sport"), rows("SELECT key FROM topic_groups ORDER BY position"))
    }

    @Test
    fun followedTopicsAreResetOnlyWhenNoneIsLeft() {
        serveNewsAndSport()
        sync()
        val db = app.mirrorDatabaseHelper.writableDatabase
        // The followed list is replaced by world, which still exists, so the next sync keeps it
        // instead of resetting to the default.
        db.execSQL("DELETE FROM secondary_follow")
        db.execSQL("INSERT INTO secondary_follow VALUES ('news_world')")
        sync()
        assertEquals(listOf("news_world"), app.tacoHelper.getSecondaryFollowTopicKeys())

        // The new config drops world, which leaves no followed topic, so the sync falls back to
        // the default, uk.
        serveConfig(group("news", topic("uk", default = true)), order("news/uk"))
        sync()
        assertEquals(listOf("news_uk"), app.tacoHelper.getSecondaryFollowTopicKeys())
    }

    @Test
    fun anErrorRollsTheWholeSyncBack() {
        serveNewsAndSport()
        sync()
        // Two groups share the key news, which makes this sync fail.
        serveConfig(group("news", topic("uk")) + "," + group("news", topic("world")), order("news/world"))
        // blockingGet on a Completable returns the error instead of throwing it, so a non-null
        // result means the sync reported a failure.
        assertNotNull(app.configSyncCoordinator.sync(config()).blockingGet())
        // No transaction is left open and the earlier rows are intact, so the failed sync was
        // rolled back completely.
        assertFalse(app.mirrorDatabaseHelper.writableDatabase.inTransaction())
        assertEquals(listOf("news", "sport"), rows("SELECT group_key FROM onboarding_pages ORDER BY rowid"))
        assertEquals(listOf("sport_football", "news_uk", "news_world"), rows("SELECT key FROM topics ORDER BY position"))
    }
}

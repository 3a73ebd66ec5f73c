/*
 * Writes fetched articles and their place in each topic into two tables, articles and
 * article_topics, and reads them back as ArticleUi lists. Topic sync calls buildContentIdentifier
 * with a database it supplies, while reads join both tables through the private query, whose
 * column order must match the ArticleUi constructor. Read and bookmarked flags live only on the
 * articles row, so rewriting an article keeps them.
 */
package helper

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Tag
import com.jaltevio.news.remote.RemoteService
import com.jaltevio.news.remote.model.ArticleResponseDto.ArticleDto
import com.squareup.moshi.Types
import content.ContentIdentifier
import database.MirrorDatabaseHelper

/** The stored articles, and their entries in the topics, in the local database. */
class ArticleHelper(private val mirrorDatabaseHelper: MirrorDatabaseHelper) {

    /** Stores the article (keeping its read and bookmarked flags) and its entry in [topicKey]. */
    fun buildContentIdentifier(
        db: SQLiteDatabase, article: ArticleDto, topicKey: String, index: Int, isPrimary: Boolean, isSecondary: Boolean
    ): ContentIdentifier {
        val id = article.id.toString()
        val attributes = article.attributes
        val values = contentValuesOf(
            "article_id" to id, "type" to article.type, "title" to attributes.title, "url" to attributes.url,
            "checksum" to attributes.checksum, "created_date" to attributes.createdDate,
            "published_date" to attributes.publishedDate, "modified_date" to attributes.lastModifiedDate,
            "tags" to TAGS.toJson(attributes.tags), "section" to attributes.section, "has_comments" to attributes.hasComments,
            "login_required" to attributes.isLoginRequired, "puzzle_link" to attributes.puzzleLink
        )
        // Updating first and inserting only when no row matched keeps is_read and is_bookmarked,
        // which values does not set.
        if (db.update(ARTICLES, values, "article_id = ?", arrayOf(id)) == 0) db.insertOrThrow(ARTICLES, null, values)
        // With CONFLICT_REPLACE, an entry that clashes with a stored one on a unique key replaces
        // it instead of failing.
        db.insertWithOnConflict(
            ARTICLE_TOPICS, null,
            contentValuesOf(
                "article_id" to id, "topic_key" to topicKey, "position" to index,
                "is_primary" to isPrimary, "is_secondary" to isSecondary
            ),
            SQLiteDatabase.CONFLICT_REPLACE
        )
        // The table's own row id is read back by article_id because the update path returns no id;
        // it becomes the identifier's number under the ARTICLE_ prefix.
        return ContentIdentifier(DatabaseUtils.longForQuery(db, "SELECT id FROM $ARTICLES WHERE article_id = ?", arrayOf(id)), PREFIX)
    }

    /** Refreshes the article's entry in [topicKey]: it stands at [index] again. */
    fun setArticlePosition(db: SQLiteDatabase, articleId: String, topicKey: String, index: Int) {
        // Only an existing entry moves; when no row matches, nothing changes.
        db.update(ARTICLE_TOPICS, contentValuesOf("position" to index), "article_id = ? AND topic_key = ?", arrayOf(articleId, topicKey))
    }

    /** The flags of every topic entry, by topic. */
    fun loadFlags(): Map<String, MutableList<ArticleFlags>> = mirrorDatabaseHelper.readableDatabase.rawQuery(
        "SELECT a.type, t.topic_key, t.article_id, t.is_primary, t.is_secondary FROM $ARTICLE_TOPICS t " +
            "JOIN $ARTICLES a ON a.article_id = t.article_id",
        null
    ).use { c ->
        val flags = HashMap<String, MutableList<ArticleFlags>>()
        // Entries are grouped by topic key: rows (sports, 1) and (sports, 2) give sports → [flags
        // of 1, flags of 2].
        while (c.moveToNext()) {
            flags.getOrPut(c.getString(1)) { ArrayList() }
                .add(ArticleFlags(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1, c.getInt(4) == 1))
        }
        flags
    }

    /** The position and checksum of each article stored in [topicKey], by article id. */
    fun loadContentHashes(topicKey: String): Map<String, Pair<Int, String>> = mirrorDatabaseHelper.readableDatabase.rawQuery(
        "SELECT t.article_id, t.position, a.checksum FROM $ARTICLE_TOPICS t JOIN $ARTICLES a ON a.article_id = t.article_id " +
            "WHERE t.topic_key = ?",
        arrayOf(topicKey)
    ).use { c ->
        val hashes = HashMap<String, Pair<Int, String>>()
        // A null checksum becomes an empty string; for example, article 7 at position 2 with
        // checksum ab gives 7 → (2, ab).
        while (c.moveToNext()) hashes[c.getString(0)] = Pair(c.getInt(1), c.getString(2).orEmpty())
        hashes
    }

    /** Leaves the article of row [articleTableId] out of [topicKey]. */
    fun markArticleSkipped(articleTableId: String, topicKey: String) = mirrorDatabaseHelper.writableDatabase.execSQL(
        "UPDATE $ARTICLE_TOPICS SET is_skipped = 1 WHERE topic_key = ? AND article_id = (SELECT article_id FROM $ARTICLES WHERE id = ?)",
        arrayOf(topicKey, articleTableId)
    )

    fun setRead(articleId: String, isRead: Boolean) {
        mirrorDatabaseHelper.writableDatabase.update(ARTICLES, contentValuesOf("is_read" to isRead), "article_id = ?", arrayOf(articleId))
    }

    fun setBookmarked(articleIds: List<String>, isBookmarked: Boolean) {
        mirrorDatabaseHelper.writableDatabase.update(
            ARTICLES, contentValuesOf("is_bookmarked" to isBookmarked), "article_id IN (${articleIds.joinToString { "?" }})",
            articleIds.toTypedArray()
        )
    }

    /**
     * Counts every articles row, whether or not it has a topic entry.
     */
    fun getArticleCount(): Long = DatabaseUtils.queryNumEntries(mirrorDatabaseHelper.readableDatabase, ARTICLES)

    /**
     * GROUP BY a.id folds an article's several topic entries into one row, and its topic_key then
     * comes from one of them.
     */
    fun fetchArticleUi(articleId: String): ArticleUi? = query("WHERE a.article_id = ? GROUP BY a.id", articleId).firstOrNull()

    fun getArticle(articleId: String, articleOwnerUrl: String): ArticleUi? =
        query("WHERE a.article_id = ? AND a.url = ? GROUP BY a.id", articleId, articleOwnerUrl).firstOrNull()

    /**
     * COLLATE NOCASE lets podcast match in any letter case; the newest published comes first.
     */
    fun getPodcastArticles(): List<ArticleUi> =
        query("WHERE a.type = ? COLLATE NOCASE GROUP BY a.id ORDER BY a.published_date DESC", "podcast")

    /** The topic's first [count] articles in order, leaving out those skipped. */
    fun getArticlesByTopic(topicKey: String, count: Int): List<ArticleUi> =
        query("WHERE t.topic_key = ? AND t.is_skipped = 0 ORDER BY t.position LIMIT ?", topicKey, count.toString())

    /** The stored articles among [articleIds], and the ids not stored. */
    fun getArticlesAndMissingIds(articleIds: List<String>): Pair<List<ArticleUi>, List<String>> {
        // One placeholder per id keeps the ids bound as arguments rather than spliced into the
        // SQL.
        val articles = query("WHERE a.article_id IN (${articleIds.joinToString { "?" }}) GROUP BY a.id", *articleIds.toTypedArray())
        // Example: ids [a, b, c] with a and c stored give missing [b]; the set makes each lookup
        // cheap.
        return Pair(articles, articleIds - articles.map { it.id }.toSet())
    }

    /**
     * Joins every article to its topic entries and appends where after the join. Rows map to
     * ArticleUi by column position, so a new column must go at the same index in both the SELECT
     * and the constructor call.
     */
    private fun query(where: String, vararg args: String): List<ArticleUi> = mirrorDatabaseHelper.readableDatabase.rawQuery(
        "SELECT a.article_id, a.id, t.topic_key, a.type, a.title, a.url, a.published_date, a.is_read, a.is_bookmarked, " +
            "a.tags, a.section, a.has_comments, a.login_required, a.puzzle_link " +
            "FROM $ARTICLES a JOIN $ARTICLE_TOPICS t ON t.article_id = a.article_id $where",
        args
    ).use { c ->
        List(c.count) {
            // List(c.count) runs the block exactly count times, and each run advances to the next
            // row before reading it.
            c.moveToNext()
            // Stored tags JSON is decoded with the same adapter that wrote it. A null tags column
            // gives an empty list, and a null section becomes an empty string.
            ArticleUi(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                c.getString(6), c.getInt(7) == 1, c.getInt(8) == 1, c.getString(9)?.let(TAGS::fromJson).orEmpty(),
                c.getString(10).orEmpty(), c.getInt(11) == 1, c.getInt(12) == 1, c.getString(13)
            )
        }
    }

    companion object {
        const val ARTICLES = "articles"
        const val ARTICLE_TOPICS = "article_topics"
        const val PREFIX = "ARTICLE_"
        /**
         * Moshi adapter for List<Tag>, shared by the write in buildContentIdentifier and the read
         * in query.
         */
        private val TAGS = RemoteService.moshi.adapter<List<Tag>>(Types.newParameterizedType(List::class.java, Tag::class.java))
    }
}

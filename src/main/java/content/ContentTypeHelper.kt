package content

import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.domain.model.Content
import database.MirrorDatabaseHelper

/** The articles' content items, one row each, by topic, article and position. */
class ContentTypeHelper(private val mirrorDatabaseHelper: MirrorDatabaseHelper) {

    /** Stores [record], replacing the item at its position. */
    fun storeRecord(db: SQLiteDatabase, record: ContentRecord): ContentIdentifier {
        val values = contentValuesOf(
            "topic_key" to record.topicKey, "article_id" to record.articleId, "parent_id" to record.parentId,
            "position" to record.position, "type" to record.type, "title" to record.title,
            "text" to record.text, "url" to record.url, "external_id" to record.externalId
        )
        return ContentIdentifier(db.insertWithOnConflict(CONTENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE), PREFIX)
    }

    /** Drops the article's items in the topic; its lead media (position -1) stays. */
    fun delete(db: SQLiteDatabase, articleId: String, topicKey: String) =
        db.delete(CONTENTS, "article_id = ? AND topic_key = ? AND position >= 0", arrayOf(articleId, topicKey))

    /** Keeps the fetched [html] in the article's Instagram item. */
    fun saveInstagramEmbed(db: SQLiteDatabase, topicKey: String, articleId: String, instagramId: String, html: String) =
        db.update(
            CONTENTS, contentValuesOf("text" to html), "topic_key = ? AND article_id = ? AND external_id = ?",
            arrayOf(topicKey, articleId, instagramId)
        )

    /** The article's items in order; with a [parentId], only those under it. */
    fun getContents(topicKey: String, articleId: String, parentId: String?): List<Content> {
        val args = listOfNotNull(topicKey, articleId, parentId).toTypedArray()
        return mirrorDatabaseHelper.readableDatabase.rawQuery(
            "SELECT id, type, position, title, text, url, external_id FROM $CONTENTS WHERE topic_key = ? " +
                "AND article_id = ?" + (if (parentId == null) "" else " AND parent_id = ?") + " ORDER BY position",
            args
        ).use { c ->
            List(c.count) {
                c.moveToNext()
                Content(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6))
            }
        }
    }

    companion object {
        const val CONTENTS = "contents"
        const val PREFIX = "CONTENT_"
    }
}

package helper

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.domain.model.Author
import database.MirrorDatabaseHelper

/** The authors whose bios were fetched, with whether the user follows them. */
class AuthorHelper(private val mirrorDatabaseHelper: MirrorDatabaseHelper) {

    fun isFollowed(authorId: String): Boolean = DatabaseUtils.longForQuery(
        mirrorDatabaseHelper.readableDatabase, "SELECT COUNT(*) FROM $AUTHORS WHERE id = ? AND is_followed = 1", arrayOf(authorId)
    ) > 0

    /** Stores [author] in place of the one stored under its id. */
    fun store(author: Author): Long = mirrorDatabaseHelper.writableDatabase.insertWithOnConflict(
        AUTHORS, null,
        contentValuesOf(
            "id" to author.id, "name" to author.name, "image_url" to author.imageUrl, "job_title" to author.jobTitle,
            "description" to author.description, "is_followed" to author.isFollowed
        ),
        SQLiteDatabase.CONFLICT_REPLACE
    )

    companion object {
        const val AUTHORS = "authors"
    }
}

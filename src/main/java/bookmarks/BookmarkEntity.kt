package bookmarks

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A user's bookmark of an article; [id] is generated on insert, so it follows the bookmark order. */
@Entity(tableName = "bookmarks", indices = [Index(value = ["userId", "articleId"], unique = true)])
data class BookmarkEntity(
    val articleId: String,
    @PrimaryKey(autoGenerate = true) val id: Long,
    val userId: String
)

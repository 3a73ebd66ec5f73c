package bookmarks

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Maybe

@Dao
interface BookmarksDao {
    /** The user's bookmarks in the order they were made. */
    @Query("SELECT * FROM bookmarks WHERE userId = :userId ORDER BY id")
    fun getByUserId(userId: String): Maybe<List<BookmarkEntity>>

    /** Every user's bookmarks. */
    @Query("SELECT * FROM bookmarks")
    fun getAll(): Maybe<List<BookmarkEntity>>

    @Query("SELECT COUNT(*) FROM bookmarks")
    fun count(): Long

    /** A bookmark the user already has is kept as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(bookmarks: List<BookmarkEntity>)

    @Query("DELETE FROM bookmarks WHERE userId = :userId AND articleId IN (:articleIds)")
    fun deleteForUser(articleIds: List<String>, userId: String)
}

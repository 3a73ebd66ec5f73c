package com.jaltevio.bookmarksdb

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import bookmarks.BookmarkEntity
import bookmarks.BookmarksDao

/** The bookmarks of every user who signed in on this device. */
@Database(entities = [BookmarkEntity::class], version = 3, exportSchema = false)
abstract class BookmarksDatabase : RoomDatabase() {
    abstract fun bookmarksDao(): BookmarksDao

    companion object {
        /** Version 3 keeps each bookmark under its user: those of version 2 (one per article) stay under none (""). */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE bookmarks ADD COLUMN userId TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_bookmarks_userId_articleId ON bookmarks (userId, articleId)")
            }
        }
    }
}

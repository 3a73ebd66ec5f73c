/*
 * Opens the app's SQLite file and creates every table from one shared list of statements when the
 * file is first made. Helpers reach the tables through readableDatabase, writableDatabase or a
 * database handed to them, and they rely on the keys declared here.
 */
package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local database. Each helper's tables are created from [SCHEMA]; a helper that needs
 * a table adds its statement there.
 */
class MirrorDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file is first created, in list order, so a table added to
        // SCHEMA later is created only for a new database file.
        SCHEMA.forEach(db::execSQL)
    }

    /** Only version 1 exists so far. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val DATABASE_NAME = "mirror.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing files instead of
         * onCreate.
         */
        private const val DATABASE_VERSION = 1

        /**
         * Each string holds one statement, since execSQL runs a single statement. The UNIQUE
         * (topic_key, article_id, position) on contents is what lets ContentTypeHelper's
         * replace-on-conflict swap the item at a position; SQLite treats null article_ids as
         * distinct, so those rows never clash. articles.article_id and the article_topics pair are
         * likewise unique.
         */
        val SCHEMA = listOf(
            // helper.TacoHelper
            "CREATE TABLE topics (key TEXT NOT NULL, group_key TEXT NOT NULL, name TEXT, url TEXT, " +
                "premium INTEGER NOT NULL, is_default INTEGER NOT NULL, position INTEGER NOT NULL, image_url TEXT, ad_unit_id TEXT)",
            "CREATE TABLE topic_groups (key TEXT PRIMARY KEY, position INTEGER NOT NULL)",
            "CREATE TABLE secondary_follow (topic_key TEXT PRIMARY KEY)",
            "CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)",
            // helper.OnboardingHelper
            "CREATE TABLE onboarding_pages (group_key TEXT PRIMARY KEY, name TEXT, enabled INTEGER NOT NULL)",
            // helper.ArticleHelper
            "CREATE TABLE articles (id INTEGER PRIMARY KEY AUTOINCREMENT, article_id TEXT NOT NULL UNIQUE, " +
                "type TEXT NOT NULL, title TEXT, url TEXT, checksum TEXT, created_date TEXT, published_date TEXT, " +
                "modified_date TEXT, is_read INTEGER NOT NULL DEFAULT 0, is_bookmarked INTEGER NOT NULL DEFAULT 0, " +
                "tags TEXT, section TEXT, has_comments INTEGER NOT NULL DEFAULT 0, " +
                "login_required INTEGER NOT NULL DEFAULT 0, puzzle_link TEXT)",
            "CREATE TABLE article_topics (article_id TEXT NOT NULL, topic_key TEXT NOT NULL, position INTEGER NOT NULL, " +
                "is_primary INTEGER NOT NULL DEFAULT 0, is_secondary INTEGER NOT NULL DEFAULT 0, " +
                "is_skipped INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (article_id, topic_key))",
            // cache.ArticleContentCache
            "CREATE TABLE article_cache (key TEXT PRIMARY KEY, json TEXT NOT NULL)",
            // content.ContentTypeHelper, PhotoGalleryContentTypeHelper, GalleryImageContentTypeHelper
            "CREATE TABLE contents (id INTEGER PRIMARY KEY AUTOINCREMENT, topic_key TEXT NOT NULL, article_id TEXT, " +
                "parent_id TEXT NOT NULL, position INTEGER NOT NULL, type TEXT NOT NULL, title TEXT, text TEXT, url TEXT, " +
                "external_id TEXT, UNIQUE (topic_key, article_id, position))",
            "CREATE TABLE photo_galleries (id INTEGER PRIMARY KEY AUTOINCREMENT, content_id INTEGER NOT NULL, " +
                "position INTEGER NOT NULL, title TEXT)",
            "CREATE TABLE gallery_images (gallery_id INTEGER NOT NULL, position INTEGER NOT NULL, url TEXT, caption TEXT)",
            // helper.AuthorHelper
            "CREATE TABLE authors (id TEXT PRIMARY KEY, name TEXT NOT NULL, image_url TEXT, job_title TEXT, " +
                "description TEXT, is_followed INTEGER NOT NULL DEFAULT 0)"
        )
    }
}

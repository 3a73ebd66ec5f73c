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
        SCHEMA.forEach(db::execSQL)
    }

    /** Only version 1 exists so far. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val DATABASE_NAME = "mirror.db"
        private const val DATABASE_VERSION = 1

        val SCHEMA = listOf(
            // helper.TacoHelper
            "CREATE TABLE topics (key TEXT NOT NULL, group_key TEXT NOT NULL, name TEXT, url TEXT, " +
                "premium INTEGER NOT NULL, is_default INTEGER NOT NULL, position INTEGER NOT NULL)",
            "CREATE TABLE topic_groups (key TEXT PRIMARY KEY, position INTEGER NOT NULL)",
            "CREATE TABLE secondary_follow (topic_key TEXT PRIMARY KEY)",
            "CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)",
            // helper.OnboardingHelper
            "CREATE TABLE onboarding_pages (group_key TEXT PRIMARY KEY, name TEXT, enabled INTEGER NOT NULL)"
        )
    }
}

/*
 * Builds the bookmarks Room database and wraps its DAO, together with the article, SSO and
 * scheduler dependencies, in a BookmarksRepositoryImpl exposed as a SolriRaSource.
 */
package bookmarks

import android.content.Context
import androidx.room.Room
import com.jaltevio.bookmarksdb.BookmarksDatabase
import repository.ArticleRepository
import schedulers.SchedulerProvider
import app.sso.SsoRepository
import app.solrira.SolriRaSource

object BookmarksModule {
    fun createBookmarksRepository(
        bookmarksDatabase: BookmarksDatabase,
        articleRepository: ArticleRepository,
        ssoRepository: SsoRepository,
        schedulerProvider: SchedulerProvider,
    ): SolriRaSource =
        BookmarksRepositoryImpl(
            bookmarksDatabase.bookmarksDao(),
            articleRepository,
            ssoRepository,
            schedulerProvider,
        )

    /**
     * Room applies the registered migration where it covers the upgrade, and drops and recreates
     * the tables, losing stored bookmarks, for any version step with no migration path.
     */
    fun provideBookmarksDatabase(context: Context): BookmarksDatabase =
        Room
            .databaseBuilder(
                context,
                BookmarksDatabase::class.java, "bookmarks.db"
            )
            .fallbackToDestructiveMigration()
            .addMigrations(
                BookmarksDatabase.MIGRATION_2_3,
            )
            .build()
}

package helper

import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.news.remote.model.ConfigResponseDto.GroupInfo

/** The onboarding pages: one per topic group, in the order they were saved (rowid). */
class OnboardingHelper {

    fun saveOnboardingPage(db: SQLiteDatabase, groupInfo: GroupInfo, isEnabled: Boolean) {
        db.insertOrThrow(
            TABLE, null,
            contentValuesOf("group_key" to groupInfo.key, "name" to groupInfo.name, "enabled" to isEnabled)
        )
    }

    fun clearOnboardingPages(db: SQLiteDatabase) {
        db.delete(TABLE, null, null)
    }

    private companion object {
        const val TABLE = "onboarding_pages"
    }
}

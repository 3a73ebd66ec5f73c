/*
 * Exercises the shared helpers under Robolectric: preferences that persist across instances, a
 * clock-driven expiring cache, string, map, cursor and closeable utilities, dp and sp conversion,
 * and theme lookups. Each test builds its own objects against the one application instance. The
 * preferences test relies on starting with nothing stored, where isFirstLaunch is true and the
 * reset code is -1. The cache test moves time by changing a captured variable that its Clock
 * reads, so no real waiting happens.
 */
package app.common

import android.content.res.Configuration
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import app.common.AppUtils.capitalizeWords
import com.jaltevio.main.App
import com.jaltevio.main.R
import java.io.Closeable
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CommonTest {

    /**
     * Robolectric gives each test a fresh application, so preference writes made in one test do
     * not carry into the next.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun appPreferencesKeepTheirValuesAcrossInstances() {
        val preferences = AppPreferences(app)
        assertTrue(preferences.isFirstLaunch())
        assertFalse(preferences.hasInstallationIdentifier())
        assertEquals(-1, preferences.getResetBelowAppCode())
        preferences.setNotFirstLaunch()
        preferences.setInstallationIdentifier("install-1")
        preferences.setResetBelowAppCode(42)
        preferences.setTextExtraSize(3)
        preferences.markNewUserTutorialShown()

        // A second instance must read the values back from storage, so these checks pass only if
        // the setters persisted them and did not just keep them in the first object.
        val reread = AppPreferences(app)
        assertFalse(reread.isFirstLaunch())
        assertEquals("install-1", reread.getInstallationIdentifier())
        assertEquals(42, reread.getResetBelowAppCode())
        assertEquals(3, reread.getTextExtraSize())
        assertTrue(reread.isNewUserTutorialShown())
    }

    @Test
    fun expiringCacheExpiresStrictlyAfterItsTimeAndDropsOnRead() {
        // The anonymous Clock captures this var, so each change to now moves the cache's notion of
        // the current time.
        var now = 1_000L
        val cache = ExpiringCache<String>(object : Clock { override fun get() = now }, 100)
        cache.put("k", "v")
        // At 1,100, exactly 100 after the put, the entry is still returned, so expiry needs the
        // age to be strictly greater than the time-to-live.
        now += 100
        assertEquals("v", cache.get("k"))
        // At 1,101 the entry has expired, yet containsKey still reports it; only the get below
        // removes it, and after that containsKey turns false.
        now += 1
        assertTrue(cache.containsKey("k"))
        assertNull(cache.get("k"))
        assertFalse(cache.containsKey("k"))
    }

    @Test
    fun appUtilsStringsAndMaps() {
        assertEquals("Hello World", "hELLO wORLD".capitalizeWords())
        // Spacing is kept as given: "a  b" becomes "A  B", with the double space intact.
        assertEquals("A  B", "a  b".capitalizeWords())
        // Spaces after commas are dropped and inner spaces become hyphens: "a b, c" gives "a-b,c",
        // and null gives an empty string.
        assertEquals("Turkish,English", AppUtils.toSlug("Turkish, English"))
        assertEquals("a-b,c", AppUtils.toSlug("a b, c"))
        assertEquals("", AppUtils.toSlug(null))
        val map = mutableMapOf("a" to 1)
        // For the present key "a", the default 2 is ignored and 1 is returned; for the missing
        // "b", 3 is stored and returned, which the map check below confirms.
        assertEquals(1, AppUtils.getOrPut(map, "a", 2))
        assertEquals(3, AppUtils.getOrPut(map, "b", 3))
        assertEquals(3, map["b"])
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun appUtilsConvertsDpAndSp() {
        // Expected values come from the system display metrics, so they match whatever density the
        // xhdpi qualifier sets; at a density of 2, 10 dp gives 20 px.
        val density = android.content.res.Resources.getSystem().displayMetrics.density
        assertEquals(10 * density, AppUtils.dpToPx(10), 0.001f)
        assertEquals(0f, AppUtils.spToPx(0f), 0f)
        val scaled = android.content.res.Resources.getSystem().displayMetrics.scaledDensity
        assertEquals(4 * scaled, AppUtils.spToPx(4f), 0.001f)
    }

    @Test
    fun appUtilsCursorsAndCloseables() {
        val empty = MatrixCursor(arrayOf("id"))
        val rows = MatrixCursor(arrayOf("id")).apply { addRow(arrayOf(1)) }
        // A null cursor counts the same as an empty one.
        assertFalse(AppUtils.hasRows(null))
        assertFalse(AppUtils.hasRows(empty))
        assertTrue(AppUtils.hasRows(rows))
        assertFalse(AppUtils.moveToFirstRow(empty))
        assertTrue(AppUtils.moveToFirstRow(rows))
        AppUtils.closeCursor(rows)
        assertTrue(rows.isClosed)

        // An IOException thrown by close is swallowed, but an IllegalStateException still escapes,
        // as assertThrows checks.
        AppUtils.closeQuietly(Closeable { throw IOException("ignored") })
        assertThrows(IllegalStateException::class.java) {
            AppUtils.closeQuietly(Closeable { throw IllegalStateException() })
        }
    }

    @Test
    fun themeUtilsReadsTheAppThemeAndTintsToolbars() {
        val themed = ContextThemeWrapper(app, R.style.AppTheme)
        val primary = app.getColor(R.color.colorPrimary)
        assertEquals(primary, ThemeUtils.getThemeColor(themed, androidx.appcompat.R.attr.colorPrimary))
        val plain = ContextThemeWrapper(app, android.R.style.Theme)
        // The platform Theme does not set the appcompat colorPrimary attribute, so getThemeColor
        // falls back to the value asserted here.
        assertEquals(0xFF_FF_00_FF.toInt(), ThemeUtils.getThemeColor(plain, androidx.appcompat.R.attr.colorPrimary))

        val toolbar = Toolbar(themed)
        // A navigation icon has to be set first, because tinting is checked by a color filter
        // appearing on that icon.
        toolbar.navigationIcon = ColorDrawable(0)
        ThemeUtils.tintToolbarIcons(toolbar)
        assertNotNull(toolbar.navigationIcon!!.colorFilter)
    }

    @Test
    @Config(qualifiers = "night")
    fun themeUtilsTellsADarkTheme() {
        // The night qualifier makes the app's own configuration dark. A copied configuration with
        // UI_MODE_NIGHT_NO gives a day context, which shows that isDarkTheme reads the context it
        // is given.
        assertTrue(ThemeUtils.isDarkTheme(app))
        val day = Configuration(app.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_NORMAL
        }
        assertFalse(ThemeUtils.isDarkTheme(app.createConfigurationContext(day)))
    }
}

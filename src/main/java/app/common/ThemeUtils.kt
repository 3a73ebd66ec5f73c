/*
 * Reads theme-dependent values from a Context. It resolves a color attribute, tints toolbar icons
 * with the theme's primary color, and detects night mode from the current configuration.
 */
package app.common

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.R
import androidx.appcompat.widget.Toolbar

object ThemeUtils {

    @ColorInt
    fun getThemeColor(context: Context, @AttrRes attrResId: Int): Int {
        val array = context.obtainStyledAttributes(null, intArrayOf(attrResId))
        try {
            // Returns magenta when the attribute does not resolve to a color; the finally block
            // recycles the TypedArray on both paths.
            return array.getColor(0, Color.MAGENTA)
        } finally {
            array.recycle()
        }
    }

    /**
     * Change icons color to theme color
     */
    fun tintToolbarIcons(toolbar: Toolbar) {
        // SRC_ATOP keeps each icon's shape and alpha and replaces its color with the primary
        // color.
        val colorFilter =
            PorterDuffColorFilter(getThemeColor(toolbar.context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP)

        // Icons that are null are skipped, so toolbars without a navigation or overflow icon are
        // left unchanged.
        toolbar.navigationIcon?.colorFilter = colorFilter
        toolbar.overflowIcon?.colorFilter = colorFilter
    }

    /**
     * Masks uiMode down to its night bits before comparing, so the other bits of uiMode do not
     * affect the result.
     */
    fun isDarkTheme(context: Context) =
        context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

package toolbar

import android.view.LayoutInflater
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.jaltevio.main.R

/** Puts the main screen's toolbar into its app bar. */
interface ToolbarBinder {
    fun bind(appBarLayout: AppBarLayout, onToolbarInflated: (Toolbar) -> Unit, onThemeApplied: () -> Unit)
}

class ToolbarBinderImpl : ToolbarBinder {
    /** Inflates the toolbar (themed by its layout) into [appBarLayout] and hands it on. */
    override fun bind(appBarLayout: AppBarLayout, onToolbarInflated: (Toolbar) -> Unit, onThemeApplied: () -> Unit) {
        val toolbar = LayoutInflater.from(appBarLayout.context)
            .inflate(R.layout.toolbar_main, appBarLayout, false) as Toolbar
        appBarLayout.addView(toolbar)
        onToolbarInflated(toolbar)
        onThemeApplied()
    }
}

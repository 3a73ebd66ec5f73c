package app.ui

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View

object ViewUtils {

    /** The activity [view] is shown in, found through its context's wrappers; null if none. */
    @JvmStatic
    fun findActivityFromView(view: View): Activity? {
        var context = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    /** Hands the touches within [bounds] on to [view]. */
    @JvmStatic
    fun createTouchDelegate(view: View, bounds: Rect) = TouchDelegate(bounds, view)
}

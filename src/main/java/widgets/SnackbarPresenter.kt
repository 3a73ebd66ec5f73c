package widgets

import android.view.View
import com.google.android.material.snackbar.Snackbar

/** Snackbars in [parent], shown above [anchor] (the bottom navigation). */
object SnackbarPresenter {

    fun show(parent: View, anchor: View, message: String) =
        make(parent, anchor, message, Snackbar.LENGTH_SHORT).show()

    fun showMessage(parent: View, anchor: View, message: String) =
        make(parent, anchor, message, Snackbar.LENGTH_LONG).show()

    /** Stays until its action is clicked. */
    fun showWithAction(parent: View, anchor: View, message: String, action: String, listener: View.OnClickListener?) =
        make(parent, anchor, message, Snackbar.LENGTH_INDEFINITE).setAction(action, listener).show()

    /** The [dismissBtnMessage] button undoes what the message reports. */
    fun showUndo(parent: View, anchor: View, message: String, dismissBtnMessage: String, undo: View.OnClickListener) =
        make(parent, anchor, message, Snackbar.LENGTH_LONG).setAction(dismissBtnMessage, undo).show()

    private fun make(parent: View, anchor: View, message: String, duration: Int) =
        Snackbar.make(parent, message, duration).setAnchorView(anchor)
}

/*
 * Supplies a BookmarkEditCallbacks in which every view, menu and button hook has an empty body, so
 * none of them touches the UI. Only emitSelection does work, forwarding a position into the given
 * subject.
 */
package app.teasers

import android.app.Activity
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import app.subjects.SubjectEmitter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jaltevio.bookmarks.ui.BookmarkEditAction
import com.jaltevio.bookmarks.ui.BookmarkEditCallbacks

/**
 * Bookmark edit callbacks that do nothing except report position changes.
 */
class NoOpBookmarkEditCallbacks : BookmarkEditCallbacks {
    /**
     * Editing is still reported as allowed, even though the hooks below draw nothing.
     */
    override fun canEdit(): Boolean = true
    override fun onFragmentAttached(fragment: Fragment) {}
    override fun setupRootView(root: View, activity: Activity) {}
    override fun inflateMenu(menu: Menu, inflater: MenuInflater) {}
    override fun setupEditMenuItem(
        item: MenuItem,
        onEditModeClicked: () -> Unit
    ) {
    }

    override fun show() {}
    override fun hide() {}
    override fun setEditModeVisible(editModeVisible: Boolean) {}
    override fun setupDeleteButton(
        context: Context,
        deleteButton: FloatingActionButton,
        deleteAction: () -> Unit
    ) {
    }

    /**
     * Wraps the raw position in BookmarkEditAction.PositionChanged, so a listener on the subject
     * receives, for example, PositionChanged(3) when position is 3.
     */
    override fun emitSelection(subject: SubjectEmitter<BookmarkEditAction>, position: Int) {
        subject.onNext(BookmarkEditAction.PositionChanged(position))
    }
}

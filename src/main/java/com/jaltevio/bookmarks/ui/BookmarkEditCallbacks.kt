package com.jaltevio.bookmarks.ui

import android.app.Activity
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import app.subjects.SubjectEmitter
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** What editing a bookmarks list acts on. */
sealed class BookmarkEditAction {
    data class PositionChanged(val position: Int) : BookmarkEditAction()
}

/** How a screen lets its bookmarks be edited: its menu item, delete button and selection. */
interface BookmarkEditCallbacks {
    fun canEdit(): Boolean
    fun onFragmentAttached(fragment: Fragment)
    fun setupRootView(root: View, activity: Activity)
    fun inflateMenu(menu: Menu, inflater: MenuInflater)
    fun setupEditMenuItem(item: MenuItem, onEditModeClicked: () -> Unit)
    fun show()
    fun hide()
    fun setEditModeVisible(editModeVisible: Boolean)
    fun setupDeleteButton(context: Context, deleteButton: FloatingActionButton, deleteAction: () -> Unit)
    fun emitSelection(subject: SubjectEmitter<BookmarkEditAction>, position: Int)
}

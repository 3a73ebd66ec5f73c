/*
 * Subscribes to the bookmarks repository when the view is created. It loads on the io scheduler
 * and fills a plain list adapter on the ui scheduler. The subscription is disposed with the view.
 */
package com.jaltevio.bookmarks.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.jaltevio.main.App
import com.jaltevio.main.R
import io.reactivex.disposables.Disposable
import logging.Logger

/** The main screen's bookmarks tab: the titles of the user's bookmarked articles, in bookmark order. */
class BookmarksFragment : Fragment(R.layout.fragment_bookmarks) {
    private var bookmarks: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.lvBookmarks)
        // The empty view shows whenever the adapter has no rows, including before the first
        // emission arrives.
        list.emptyView = view.findViewById(R.id.tvBookmarksEmpty)
        val adapter = ArrayAdapter<String>(view.context, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        val app = requireActivity().application as App
        // Errors are only logged, so the list keeps whatever it showed last.
        bookmarks = app.bookmarksRepository.getArticles()
            .subscribeOn(app.schedulerProvider.io())
            .observeOn(app.schedulerProvider.ui())
            .subscribe({ articles ->
                adapter.clear()
                // Each emission replaces the whole list, and a missing title becomes an empty row.
                adapter.addAll(articles.map { it.title.orEmpty() })
            }, { Logger.d(it) })
    }

    override fun onDestroyView() {
        bookmarks?.dispose()
        super.onDestroyView()
    }
}

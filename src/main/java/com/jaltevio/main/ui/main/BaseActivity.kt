package com.jaltevio.main.ui.main

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView.RecycledViewPool
import com.arkivanov.mvikotlin.core.rx.Disposable
import com.arkivanov.mvikotlin.core.rx.Observer
import com.jaltevio.main.App

/**
 * The main screen's base: its injected fields are set from App's graph before onCreate runs, and
 * it declares what the screen's pages reach through their activity.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        (this as? MainActivity)?.let { (application as App).inject(it) }
        super.onCreate(savedInstanceState)
    }

    abstract fun onModelChanged(model: MainContract.Model)

    /** One pool shared by the pages' lists; null once the screen is destroyed. */
    abstract fun getRecycledViewPool(): RecycledViewPool?

    /** Every event the screen dispatches reaches [observer] until the subscription is disposed. */
    abstract fun subscribe(observer: Observer<MainEvent>): Disposable

    /** A page asks for the screen's content to be refreshed. */
    abstract fun onRefresh()

    abstract fun showSnackbar(message: String)

    abstract fun showSnackbarMessage(message: String)

    abstract fun showUndoSnackbar(message: String, dismissBtnMessage: String, undoClickListener: View.OnClickListener)
}

/*
 * Connects the account screen to an MVIKotlin store built from the given executor. The store is
 * created once per ViewModel, so it outlives view recreation. Each new view must call
 * onViewCreated to wire the store's states and labels to the view, and the view's events, through
 * ActionMapper, to the store. That binding ends when the view lifecycle is destroyed, and the
 * store is disposed only in onCleared.
 */
package com.jaltevio.myaccount.ui.myaccount

import androidx.lifecycle.ViewModel
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.mvikotlin.core.binder.BinderLifecycleMode
import com.arkivanov.mvikotlin.extensions.coroutines.bind
import com.arkivanov.mvikotlin.extensions.coroutines.events
import com.arkivanov.mvikotlin.extensions.coroutines.labels
import com.arkivanov.mvikotlin.extensions.coroutines.states
import com.arkivanov.mvikotlin.logging.store.LoggingStoreFactory
import com.arkivanov.mvikotlin.main.store.DefaultStoreFactory
import kotlinx.coroutines.flow.map

class MyAccountViewModel(
    myAccountExecutor: MyAccountExecutor
) : ViewModel() {

    /**
     * The logging factory wraps the default one, and the store lives as long as the ViewModel, not
     * the view.
     */
    private val store: MyAccountStore = MyAccountStoreFactory(
        LoggingStoreFactory(DefaultStoreFactory()),
        myAccountExecutor
    ).create()

    fun onViewCreated(view: MyAccountFragment, lifecycle: Lifecycle) {
        // Binds store states and labels to the view and view events to the store for the view's lifetime
        bind(lifecycle, BinderLifecycleMode.CREATE_DESTROY) {
            store.states bindTo view
            store.labels bindTo view::handleLabel
            // Events pass through ActionMapper first, so the store only ever receives Intents.
            view.events.map(ActionMapper) bindTo store
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing here rather than on view destroy keeps the store alive across view recreation.
        store.dispose()
    }

    /**
     * Maps each Action to the Intent of the same name. Because the `when` over the sealed class is
     * exhaustive, a new Action without a branch fails to compile. Actions that carry data copy
     * their value into the matching Intent.
     */
    private object ActionMapper : (Action) -> MyAccountStore.Intent {
        override fun invoke(action: Action): MyAccountStore.Intent = when (action) {
            Action.Back -> MyAccountStore.Intent.Back
            Action.DeleteAccount -> MyAccountStore.Intent.DeleteAccount
            Action.Login -> MyAccountStore.Intent.Login
            Action.Logout -> MyAccountStore.Intent.Logout
            Action.Retry -> MyAccountStore.Intent.Retry
            Action.OpenTerms -> MyAccountStore.Intent.OpenTerms
            Action.OpenPrivacy -> MyAccountStore.Intent.OpenPrivacy
            Action.OpenSupport -> MyAccountStore.Intent.OpenSupport
            Action.OpenLicenses -> MyAccountStore.Intent.OpenLicenses
            Action.ShowAbout -> MyAccountStore.Intent.ShowAbout
            Action.Refresh -> MyAccountStore.Intent.Refresh
            Action.ConfirmDelete -> MyAccountStore.Intent.ConfirmDelete
            is Action.SetNotificationsEnabled -> MyAccountStore.Intent.SetNotificationsEnabled(action.isChecked)
            Action.ToggleDevMode -> MyAccountStore.Intent.ToggleDevMode
            is Action.SetDevModeEnabled -> MyAccountStore.Intent.SetDevModeEnabled(action.apiEndPoint)
            Action.ClickVersion -> MyAccountStore.Intent.ClickVersion
            Action.Close -> MyAccountStore.Intent.Close
        }
    }

}

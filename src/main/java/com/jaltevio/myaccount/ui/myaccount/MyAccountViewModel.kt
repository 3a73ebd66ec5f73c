package com.jaltevio.myaccount.ui.myaccount

import androidx.lifecycle.ViewModel
import i1.g_2
import i1.h_2
import kotlinx.coroutines.flow.map

class MyAccountViewModel(
    myAccountExecutor: MyAccountExecutor
) : ViewModel() {

    /**
     * The store belongs to the ViewModel, not the view, so it survives view recreation and is
     * disposed only in onCleared.
     */
    private val store: MyAccountStore = MyAccountStoreFactory(
        k1.d_2(l1.b()),
        myAccountExecutor
    ).create()

    private val actionMapper = ActionMapper

    fun onViewCreated(view: MyAccountFragment, lifecycle: com.arkivanov.essenty.lifecycle.c_2) {
        // Binds store states and labels to the view and view events to the store for the view's lifetime
        i1.a_2.c(lifecycle, e1.c_2.CREATE_DESTROY) {
            c(g_2.b(store), view)
            a(g_2.a(store), view::handleLabel)
            // View events pass through ActionMapper, so each Action reaches the store as its
            // matching Intent.
            b(h_2.a(view).map(actionMapper), store)
        }
    }

    override fun onCleared() {
        super.onCleared()
        store.dispose()
    }

    private object ActionMapper : (Action) -> MyAccountStore.Intent {
        /**
         * There is no else branch, so a new Action subtype will not compile until it is mapped
         * here.
         */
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

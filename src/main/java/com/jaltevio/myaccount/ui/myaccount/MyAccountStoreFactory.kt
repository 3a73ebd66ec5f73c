/*
 * Builds the account screen's MVIKotlin store: the executor supplies the starting state, a one-off
 * Unit bootstrap action hands control to it, and the messages it sends reach the reducer below,
 * which copies the state for each one.
 */
package com.jaltevio.myaccount.ui.myaccount

import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.SimpleBootstrapper
import com.arkivanov.mvikotlin.core.store.Store
import com.arkivanov.mvikotlin.core.store.StoreFactory
import com.jaltevio.myaccount.ui.myaccount.MyAccountStore.Intent
import com.jaltevio.myaccount.ui.myaccount.MyAccountStore.Label
import com.jaltevio.myaccount.ui.myaccount.MyAccountStore.State

/** Makes the screen's store; it starts from the stored flags and then follows the signed-in user. */
class MyAccountStoreFactory(
    private val storeFactory: StoreFactory,
    private val executor: MyAccountExecutor
) {
    /**
     * The store is delegated to the factory's instance, and executorFactory returns the injected
     * executor itself rather than a new one. A User message also clears any error, while an Error
     * message leaves userInfo as it was.
     */
    fun create(): MyAccountStore =
        object : MyAccountStore, Store<Intent, State, Label> by storeFactory.create(
            name = "MyAccountStore",
            initialState = executor.initialState(),
            bootstrapper = SimpleBootstrapper(Unit),
            executorFactory = { executor },
            reducer = Reducer<State, MyAccountMsg> { msg ->
                when (msg) {
                    is MyAccountMsg.User -> copy(userInfo = msg.userInfo, error = null)
                    is MyAccountMsg.Screen -> copy(screenState = msg.screenState)
                    is MyAccountMsg.Error -> copy(error = msg.error)
                }
            }
        ) {}
}

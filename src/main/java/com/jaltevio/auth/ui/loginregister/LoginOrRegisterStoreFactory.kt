/*
 * Builds the login or register store on the given MVIKotlin store factory. The Store interface is
 * delegated to the created store, so the object also satisfies LoginOrRegisterStore.
 */
package com.jaltevio.auth.ui.loginregister

import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.Store
import com.arkivanov.mvikotlin.core.store.StoreFactory
import com.arkivanov.mvikotlin.core.store.SimpleBootstrapper
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore.Intent
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore.Result
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore.State

/** Makes the screen's store; the store starts by handing the executor's navigation to the state. */
class LoginOrRegisterStoreFactory(
    private val storeFactory: StoreFactory,
    private val executor: LoginOrRegisterExecutor
) {
    /**
     * Each call makes a new store. executorFactory returns the one executor passed in rather than
     * constructing one, so all stores from one factory share that executor.
     */
    fun create(): LoginOrRegisterStore =
        object : LoginOrRegisterStore, Store<Intent, State, Result> by storeFactory.create(
            name = "LoginOrRegisterStore",
            initialState = State(),
            bootstrapper = SimpleBootstrapper(LoginOrRegisterAction.Navigate),
            executorFactory = { executor },
            reducer = Reducer<State, LoginOrRegisterMsg> { msg ->
                when (msg) {
                    is LoginOrRegisterMsg.Navigation -> copy(navigation = msg.navigation)
                    is LoginOrRegisterMsg.Providers -> copy(providers = msg.providers, error = null, isProvidersError = false)
                    is LoginOrRegisterMsg.Error -> copy(error = msg.error, isProvidersError = msg.isProvidersError)
                    // Starting the login clears any shown error and keeps the providers and
                    // navigation.
                    LoginOrRegisterMsg.LoginStarted -> copy(error = null, isLoginStarted = true)
                }
            }
        ) {}
}

/*
 * Builds the email login store by passing a bootstrapper, a reducer and an injected executor to
 * MVIKotlin's StoreFactory. On creation, the bootstrapper dispatches Initialize, which the
 * executor turns into an Initializing message. Later intents go to the executor, and the reducer
 * maps its messages to new states.
 */
package com.jaltevio.auth.ui.loginemail

import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.Store
import com.arkivanov.mvikotlin.core.store.StoreFactory
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineBootstrapper

internal class LoginEmailStoreFactory(
    private val storeFactory: StoreFactory,
    val loginEmailExecutor: LoginEmailExecutor
) {
    fun createStore(): LoginEmailStore {
        return LoginEmailStoreImpl()
    }

    private class InitialAction : CoroutineBootstrapper<LoginEmailAction>() {
        override fun invoke() {
            dispatch(LoginEmailAction.Initialize)
        }
    }

    /**
     * The current state is ignored, so each message alone decides the next state.
     */
    private object LoginEmailReducer : Reducer<LoginEmailStore.State, LoginEmailMsg> {
        override fun LoginEmailStore.State.reduce(msg: LoginEmailMsg): LoginEmailStore.State {
            return when (msg) {
                is LoginEmailMsg.Error -> LoginEmailStore.State.Error(msg.ssoError)
                LoginEmailMsg.Hide -> LoginEmailStore.State.Hidden
                is LoginEmailMsg.Show -> LoginEmailStore.State.Show(msg.email, msg.showRedirect)
                is LoginEmailMsg.Initializing -> LoginEmailStore.State.Initializing(msg.navigation)
            }
        }
    }

    private inner class LoginEmailStoreImpl :
        LoginEmailStore,
        Store<LoginEmailStore.Intent, LoginEmailStore.State, LoginEmailStore.Label> by storeFactory.create(
            name = "LoginEmailStore",
            initialState = LoginEmailStore.State.Idle,
            bootstrapper = InitialAction(),
            executorFactory = { loginEmailExecutor },
            reducer = LoginEmailReducer
        )
}

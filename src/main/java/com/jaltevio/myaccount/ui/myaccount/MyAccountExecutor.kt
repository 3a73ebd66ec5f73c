package com.jaltevio.myaccount.ui.myaccount

import app.common.AppPreferences
import app.sso.SsoRepository
import appinfo.AppInfo
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import com.jaltevio.myaccount.ui.myaccount.MyAccountStore.Intent
import com.jaltevio.myaccount.ui.myaccount.MyAccountStore.Label
import com.jaltevio.myaccount.ui.myaccount.MyAccountStore.State
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.UpdateResponse
import configuration.ConfigurationStorage
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import mapper.ErrorMapper
import routing.AuthNavigation

/**
 * Runs the my account screen's intents with the app's parts: the session, sign-in, the
 * preferences that keep the screen's flags and the API end point that dev mode may set.
 */
class MyAccountExecutor(
    private val ssoRepository: SsoRepository,
    private val authNavigation: AuthNavigation,
    private val errorMapper: ErrorMapper,
    private val appPreferences: AppPreferences,
    private val configurationStorage: ConfigurationStorage,
    private val devMode: DevMode,
    private val appInfo: AppInfo,
    mainContext: CoroutineDispatcher,
    private val ioContext: CoroutineDispatcher
) : CoroutineExecutor<Intent, Unit, State, MyAccountMsg, Label>(mainContext) {

    /** The screen as the preferences hold it, before the user is known. */
    fun initialState() = State(
        ScreenState(appInfo, appPreferences.isNotificationsEnabled(), appPreferences.isDevModeEnabled())
    )

    /** Follows the signed-in user, and turns dev mode on when DevMode does. */
    override fun executeAction(action: Unit) {
        scope.launch { ssoRepository.observeUserState().asFlow().collect { dispatch(MyAccountMsg.User(it.value)) } }
        scope.launch { devMode.enabledFlow.collect { if (it) setDevMode(true) } }
    }

    override fun executeIntent(intent: Intent) {
        when (intent) {
            Intent.Login -> authNavigation.startLogin(SsoEventOrigin.MyAccount)
            Intent.Logout -> ssoRepository.logout()
            Intent.Refresh, Intent.Retry -> reload()
            Intent.DeleteAccount -> publish(Label.AskDeleteConfirmation)
            Intent.ConfirmDelete -> deleteAccount()
            is Intent.SetNotificationsEnabled -> {
                appPreferences.setNotificationsEnabled(intent.isEnabled)
                dispatch(MyAccountMsg.Screen(state().screenState.copy(isNotificationEnabled = intent.isEnabled)))
            }
            Intent.ClickVersion -> scope.launch { devMode.onVersionClicked() }
            Intent.ToggleDevMode -> setDevMode(!state().screenState.isDevModeEnabled)
            is Intent.SetDevModeEnabled -> {
                configurationStorage.setApiEndPoint(intent.apiEndPoint)
                setDevMode(true)
            }
            Intent.OpenTerms -> publish(Label.OpenTerms)
            Intent.OpenPrivacy -> publish(Label.OpenPrivacy)
            Intent.OpenSupport -> publish(Label.OpenSupport)
            Intent.OpenLicenses -> publish(Label.OpenLicenses)
            Intent.ShowAbout -> publish(Label.ShowAbout(appInfo))
            Intent.Back -> publish(Label.Back)
            Intent.Close -> publish(Label.Close)
        }
    }

    /** Leaving dev mode brings back the API end point that the config names. */
    private fun setDevMode(enabled: Boolean) {
        appPreferences.setDevModeEnabled(enabled)
        if (!enabled) configurationStorage.setApiEndPoint(null)
        dispatch(MyAccountMsg.Screen(state().screenState.copy(isDevModeEnabled = enabled)))
    }

    /**
     * Checks the session with the sign-in service (which may end it), then fetches the user of a
     * session that stays: stored and told to the user state, which the screen follows.
     */
    private fun reload() {
        scope.launch {
            try {
                val user = withContext(ioContext) {
                    ssoRepository.validate().await()
                    if (ssoRepository.isSignedIn()) ssoRepository.fetchUser(ssoRepository.getAccessToken()).await()
                    else ssoRepository.getUserInfo().await()
                }
                dispatch(MyAccountMsg.User(user.data))
            } catch (e: Exception) {
                dispatch(MyAccountMsg.Error(errorMapper.map(e)))
            }
        }
    }

    /** The sign-in service has no other deletion call: the LoginRadius SDK's deleteAccount. */
    private fun deleteAccount() {
        scope.launch {
            val failure = withContext(ioContext) {
                suspendCoroutine { continuation ->
                    val params = QueryParams().apply { access_token = ssoRepository.getAccessToken() }
                    AuthenticationAPI().deleteAccount(params, object : AsyncHandler<UpdateResponse> {
                        override fun onSuccess(data: UpdateResponse) = continuation.resume(null)
                        override fun onFailure(error: Throwable, errorcode: String) = continuation.resume(error)
                    })
                }
            }
            if (failure == null) {
                dispatch(MyAccountMsg.Screen(state().screenState.copy(accountDeleted = true)))
                ssoRepository.logout()
            } else {
                dispatch(MyAccountMsg.Error(errorMapper.map(failure)))
            }
        }
    }
}

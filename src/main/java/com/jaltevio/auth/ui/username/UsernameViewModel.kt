/*
 * Checks whether a nickname is free and, if so, saves it to the user's profile and reloads the
 * user, reporting each stage as a UiState on a replaying shared flow. updateNickname runs the
 * availability check on ioContext and hands over to updateProfile, which runs the update and then
 * the reload. Every state goes through publish, which switches to mainContext before emitting, so
 * collectors of getUiState get each stage as it is published. Errors thrown by the repository
 * calls are turned into Failure states through errorMapper rather than leaving the coroutine.
 */
package com.jaltevio.auth.ui.username

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import resources.R
import app.sso.SsoRepository
import mapper.ErrorMapper
import app.model.UserInfo
import model.ErrorResult
import model.ResourceResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import app.auth.token.SsoTokenUtil

class UsernameViewModel(
    private val ssoRepository: SsoRepository,
    private val ssoTokenUtil: SsoTokenUtil,
    private val errorMapper: ErrorMapper,
    private val ioContext: CoroutineDispatcher,
    private val mainContext: CoroutineDispatcher
) : ViewModel() {
    /**
     * Replays the last state, so a screen that starts collecting later, such as after a rotation,
     * still gets it; emit suspends until the current collectors have taken it.
     */
    private val uiState = MutableSharedFlow<UiState>(replay = 1)

    init {
        // Idle is published from a coroutine because emit is a suspend function; it gives the
        // replay cache a first value, so a new collector sees Idle before any request.
        viewModelScope.launch {
            publish(UiState.Idle)
        }
    }

    sealed class UiState {
        object Idle : UiState()

        data class Loading(@StringRes val loadingMessage: Int) : UiState()

        sealed class Result : UiState() {
            data class Success(val ssoResult: ResourceResult<UserInfo>) : Result()
            data class Failure(val ssoResult: ResourceResult<ErrorResult>) : Result()
        }
    }

    fun updateNickname(nickname: String) {
        // A blank nickname, such as "" or "  ", is dropped without publishing any state.
        if (nickname.isBlank()) {
            return
        }

        viewModelScope.launch(ioContext) {
            // Without an access token no request is sent, and a Failure built from error type -40
            // is published instead.
            if (ssoTokenUtil.accessToken().isBlank()) {
                // No access token available
                publish(
                    UiState.Result.Failure(buildErrorResult(-40))
                )
                return@launch
            }

            publish(UiState.Loading(R.string.sso_username_validating))

            runCatching {
                ssoRepository.checkNicknameAvailable(nickname).await()
            }.onSuccess { ssoResult ->
                if (ssoResult.isSuccess) {
                    // data is only read once isSuccess is true; a false value is published as a
                    // Failure with error type 0.
                    if (ssoResult.data!!) { // isAvailable
                        // updateProfile launches its own coroutine, so this branch returns at once
                        // and the next states come from that coroutine.
                        updateProfile(nickname)
                    } else {
                        publish(
                            UiState.Result.Failure(buildErrorResult(0))
                        )
                    }
                } else {
                    // An unsuccessful check result is passed on unchanged, cast to the error
                    // result type.
                    publish(UiState.Result.Failure(ssoResult = ssoResult as ResourceResult<ErrorResult>))
                }
            }.onFailure { throwable ->
                publish(UiState.Result.Failure(ssoResult = ResourceResult.error(errorMapper.map(throwable))))
            }
        }
    }

    private fun updateProfile(nickname: String) {
        viewModelScope.launch(ioContext) {
            publish(UiState.Loading(R.string.sso_profile_update))

            runCatching {
                val updateProfileResult = ssoRepository.updateNickname(
                    ssoTokenUtil.accessToken(),
                    nickname
                ).await()

                // Only a successful update leads to the reload, which reads the token again; a
                // successful fetch becomes the Success state that carries the fetched user.
                when (updateProfileResult.isSuccess) {
                    true -> {
                        publish(UiState.Loading(R.string.sso_profile_reload))
                        val getProfileResult = ssoRepository.fetchUser(ssoTokenUtil.accessToken()).await()

                        if (getProfileResult.isSuccess) {
                            publish(UiState.Result.Success(getProfileResult))
                        } else {
                            publishError(getProfileResult.error)
                        }
                    }
                    else -> publishError(updateProfileResult.error)
                }
            }.onFailure { throwable ->
                publish(UiState.Result.Failure(ssoResult = ResourceResult.error(errorMapper.map(throwable))))
            }
        }
    }

    fun getUiState(): Flow<UiState> = uiState

    private fun buildErrorResult(errorType: Int): ResourceResult<ErrorResult> =
        ResourceResult.error(ErrorResult.ErrorResultBuilder(errorType).build())

    private suspend fun publishError(error: ErrorResult?) {
        // Falls back to the generic error type when no error is given
        publish(
            UiState.Result.Failure(
                ssoResult = ResourceResult.error(error ?: buildErrorResult(0).data!!)
            )
        )
    }

    /**
     * Every emission runs on mainContext, whichever coroutine calls publish.
     */
    private suspend fun publish(state: UiState) {
        withContext(mainContext) {
            uiState.emit(state)
        }
    }
}

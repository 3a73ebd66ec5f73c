/*
 * Keeps the signed-in user in a profile store and announces each login, logout, update, fetch and
 * verification as an SsoEvent on one publish subject. A behavior subject mirrors the current user:
 * it starts with the stored user and then follows those events, so observers get the latest value
 * as soon as they subscribe. validate() loads the stored user and checks it with the validation
 * service. If that check fails, the error code decides between refreshing the tokens, which stores
 * new credentials and validates again, and storing a notice before logging out.
 */
package app.auth

import android.annotation.SuppressLint
import android.content.Context

import com.jaltevio.domain.model.auth.SsoEvent

import app.services.AccountVerificationService
import app.services.ClearSessionService
import app.services.ForgotPasswordService
import app.services.RefreshTokenService
import app.services.SsoNoticeStorage
import app.services.UserValidationService

import model.ResourceResult
import app.model.UserInfo

import app.callbacks.ForgotPasswordCallback
import app.callbacks.SsoListener
import app.callbacks.SsoResultCallback


import app.sso.SsoRepository
import app.sso.SsoSessionStore

import app.common.ResultOptional

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer

import java.io.IOException

import schedulers.SchedulerProvider

import app.auth.token.SsoTokenUtil

import timber.log.Timber

class SsoSessionManager(
  private val profileStorage: SsoSessionStore,
  private val clearSessionService: ClearSessionService,
  private val forgotPasswordService: ForgotPasswordService,
  private val userValidationService: UserValidationService,
  private val ssoNoticeStorage: SsoNoticeStorage,
  private val accountVerificationService: AccountVerificationService,
  private val authRepository: AuthRepository,
  private val context: Context,
  private val ssoTokenUtil: SsoTokenUtil,
  private val refreshTokenService: RefreshTokenService,
  private val schedulerProvider: SchedulerProvider
) : SsoRepository {

  /**
   * Runs the work on the io scheduler and delivers the result on the ui scheduler; only the
   * re-validation after a token refresh uses it.
   */
  private fun completableSchedulers() = CompletableTransformer { upstream ->
    upstream.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
  }
  /**
   * Both subscribe and observe happen on io, so the blockingGet in refreshSession never waits on
   * the ui thread.
   */
  private fun <T> singleSchedulers() = SingleTransformer<T, T> { upstream ->
    upstream.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.io())
  }

  /**
   * Unlike logout(), this takes the user from the caller and does not catch exceptions.
   */
  private fun logoutAndEmit(userInfo: UserInfo) {
    profileStorage.clear()
    clearSession()
    ssoEventSubject.onNext(SsoEvent.loggedOut(userInfo))
  }

  override fun loginWithToken(token: String) = accountVerificationService
    .verify(token)
    .doOnNext { onAccountVerified(it) }

  override fun updateNickname(accessToken: String, nickname: String) = authRepository.updateNickname(accessToken, nickname)
  override fun changePassword(accessToken: String, newPassword: String, confirmPassword: String) =
    authRepository.resetPassword(accessToken, newPassword, confirmPassword)

  /**
   * Any exception from loading, clearing or emitting is swallowed, so a failed logout emits no
   * LoggedOut event.
   */
  override fun logout() {
    try {
      val userInfo = profileStorage.loadUser().data
      profileStorage.clear()
      clearSession()
      ssoEventSubject.onNext(SsoEvent.loggedOut(userInfo))
    } catch (e: Exception) {}
  }

  /**
   * The callback gets the result on every path, but the user is stored and loggedIn emitted only
   * on success.
   */
  override fun startSsoFlow(callback: SsoResultCallback, ssoResult: ResourceResult<UserInfo>) {
    if (ssoResult.isSuccess) {
      saveUser(ssoResult)
      ssoEventSubject.onNext(SsoEvent.loggedIn(ssoResult.data!!))
    }

    callback.onResult(ssoResult)
  }

  override fun saveSession(userInfo: UserInfo) {
    profileStorage.onSessionUpdated(userInfo)
    ssoEventSubject.onNext(SsoEvent.userUpdated(userInfo))
  }

  /**
   * The profile is fetched with the stored access token, not anything from userInfo, and the
   * subscription is not kept.
   */
  override fun registerSsoListener(userInfo: UserInfo, callback: SsoListener) {
    authRepository.fetchProfileByToken(ssoTokenUtil.accessToken())
      .compose(schedulerProvider.singleTransformer())
      .subscribe { result -> callback.onResult(userInfo, result) }
  }

  override fun checkNicknameAvailable(nickname: String) = authRepository.checkNicknameAvailability(nickname, context)
  /**
   * Every emitted result is stored and broadcast as userFetched; saveUser requires its data to be
   * non-null.
   */
  override fun fetchUser(accessToken: String) =
    authRepository.fetchProfileByToken(accessToken).doOnSuccess { result ->
      saveUser(result)
      ssoEventSubject.onNext(SsoEvent.userFetched(result.data!!))
    }

  override fun handleSsoEvent(ssoResult: ResourceResult<UserInfo>, ssoOrigin: SsoEvent.SsoEventOrigin) {
    if (ssoResult.isSuccess) {
      saveUser(ssoResult)
      ssoEventSubject.onNext(SsoEvent.loggedIn(ssoResult.data!!, ssoOrigin))
    }
  }

  override fun setCredentials(accessToken: String, refreshToken: String) {
    ssoTokenUtil.saveAccessToken(accessToken)
    ssoTokenUtil.saveRefreshToken(refreshToken)
  }

  /**
   * A non-success load logs out only if it still carries a user; with null data the Completable
   * just completes.
   */
  override fun validate() = getUserInfo().flatMapCompletable { userInfoResult ->
    if (userInfoResult.isSuccess) validateUserInfo(userInfoResult)
    else Completable.fromAction { userInfoResult.data?.let { value -> logoutAndEmit(value) } }
  }

  private fun validateUserInfo(userInfoResult: ResourceResult<UserInfo>): Completable =
    userValidationService.validateUser().flatMapCompletable { validateResult ->
      Completable.fromAction {
        if (validateResult.isSuccess) {
          saveUser(validateResult)
        } else {
          handleSsoFailure(userInfoResult, validateResult)
        }
      }
    }

  // The validation error code decides between refreshing the tokens and logging out
  private fun handleSsoFailure(userInfoResult: ResourceResult<UserInfo>, validateResult: ResourceResult<UserInfo>) {
    // Codes not listed here leave the session untouched. -40 logs out only users whose stored
    // profile is not verified.
    when (validateResult.error!!.code) {
      -41 -> refreshSession(userInfoResult)
      -40 -> {
        if (!userInfoResult.data!!.isVerified) {
          ssoNoticeStorage.add(validateResult.error.notice)
          logoutAndEmit(userInfoResult.data)
        }
      }
      -38, -37, -28, -21 -> {
        ssoNoticeStorage.add(validateResult.error.notice)
        logoutAndEmit(userInfoResult.data!!)
      }
    }
  }

  private fun saveUser(result: ResourceResult<UserInfo>) {
    profileStorage.storeUser(result.data!!)
  }

  private fun onAccountVerified(result: ResourceResult<UserInfo>) {
    if (result.isSuccess) {
      val userInfo = result.data!!
      profileStorage.storeUser(userInfo)
      ssoEventSubject.onNext(SsoEvent.accountVerified(userInfo))
    }
  }

  override fun forgotPassword(email: String, forgotPasswordCallback: ForgotPasswordCallback) {
    forgotPasswordService.forgotPassword(email, forgotPasswordCallback)
  }

  /**
   * Turns the callback into an Observable, emitting a Unit success or the service's error for each
   * callback call.
   */
  override fun requestPasswordReset(email: String): Observable<ResourceResult<Unit>> = Observable.create { emitter ->
    forgotPasswordService.forgotPassword(email) { result ->
      emitter.onNext(if (result.isSuccess) ResourceResult.success(Unit) else ResourceResult.error(result.error!!))
    }
  }

  override fun isSignedIn() = profileStorage.hasStoredUser()

  override fun getAccessToken() = ssoTokenUtil.accessToken()

  override fun getUserInfo() = Single.fromCallable { profileStorage.loadUser() }

  override fun observeUserState() = userInfoSubject

  /**
   * True only when a user is stored and the store reports SSO as not enabled.
   */
  override fun isSsoAvailable() = isSignedIn() && !profileStorage.isSsoEnabled()

  override fun clearCache() {
    profileStorage.clear()
  }

  override fun clearSession() = clearSessionService.clear()

  override fun ssoEvents(): Observable<SsoEvent> = ssoEventSubject

  /**
   * Both subjects are declared before the init block because Kotlin runs initializers in order, so
   * setupUserInfoSubject sees them already created.
   */
  private val ssoEventSubject: PublishSubject<SsoEvent> = PublishSubject.create()
  private val userInfoSubject: BehaviorSubject<ResultOptional<UserInfo>> = BehaviorSubject.createDefault(ResultOptional.empty<UserInfo>())

  init {
    setupUserInfoSubject()
  }

  @SuppressLint("CheckResult")
  private fun setupUserInfoSubject() {
    Timber.d(">>> Setting up info subject")
    // getUserInfo has no scheduler, so the stored user is loaded when this merge is subscribed in
    // the constructor.
    Observable.merge(
      getUserInfo().map { result -> ResultOptional.of(result.data) }.toObservable(),
      ssoEvents().map {
        // LoggedOut clears the mirrored user, and every other event, Updated included, publishes
        // the user it carries.
        when (it) {
          is SsoEvent.LoggedOut -> ResultOptional.empty<UserInfo>()
          is SsoEvent.Updated -> ResultOptional.of(it.userInfo)
          else -> ResultOptional.of(it.userInfo)
        }
      }
    )
      .doOnNext { Timber.d(">>> User Info Subject Updated") }
      .subscribe { userInfoSubject.onNext(it) }
  }

  private fun refreshSession(userInfoResult: ResourceResult<UserInfo>) {
    var tokens: Pair<String, String>? = null
    // The refresh runs and is awaited here, so the caller's thread blocks until the tokens arrive.
    try {
      tokens = refreshTokenService.refreshToken().compose(singleSchedulers()).blockingGet().data
    } catch (e: RuntimeException) {
      // blockingGet hands an IOException on wrapped in a RuntimeException
      if (e.cause !is IOException) throw e
      // An IOException counts as a failed refresh: tokens stay null and the user is logged out
      // below.
      Timber.e(e)
    }

    if (tokens != null) {
      setCredentials(tokens.first, tokens.second)
      // With new tokens saved, the user is validated again, and any error from that pass is logged
      // and dropped.
      validateUserInfo(userInfoResult)
        .compose(completableSchedulers())
        .subscribeOn(schedulerProvider.io())
        .observeOn(schedulerProvider.io())
        .doOnError { Timber.e(it) }
        .onErrorComplete()
        .subscribe()
    } else {
      logout()
    }
  }
}

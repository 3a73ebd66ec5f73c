/*
 * Wraps LoginRadius authentication behind an RxJava interface in which most operations return a
 * ResourceResult, so outcomes can arrive as values rather than as stream errors. Most methods in
 * the implementation build a new helper repository or use case on each call. Each helper gets the
 * SSO config, remote service, token utility or error mapper it needs. initializeSdk configures the
 * LoginRadiusSDK and belongs before the web login, native login and provider-list calls, which
 * check the SDK first.
 */
package app.auth

import android.content.Context
import consent.ConsentForms
import mapper.ErrorMapper
import mapper.RegistrationObject
import app.auth.repository.SocialProvidersRepository
import registration.RegisterMapper
import app.model.UserInfo
import model.ErrorResult
import model.ResourceResult
import model.SsoConfig
import model.SsoProvider
import app.auth.repository.ConsentFormsUseCase
import app.auth.repository.ConsentsUpdateUseCase
import app.auth.repository.FetchProfileUseCase
import app.auth.repository.PasswordResetRepository
import app.auth.repository.RefreshTokenRepository
import app.auth.repository.RegistrationRepository
import app.auth.repository.ResendVerificationRepository
import app.auth.repository.SottRepository
import app.auth.repository.UnlinkAccountUseCase
import app.auth.repository.UsernameAvailabilityRepository
import app.auth.repository.UsernameUpdateRepository
import app.auth.repository.VerifyEmailUseCase
import app.auth.token.SsoTokenUtil
import com.loginradius.androidsdk.helper.LoginRadiusSDK
import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import io.reactivex.Observable
import io.reactivex.Single

interface AuthRepository {
    fun createWebLogin(): LoginRadiusSDK.WebLogin
    fun createNativeLogin(): LoginRadiusSDK.NativeLogin
    fun resetPassword(
        resetToken: String,
        newPassword: String,
        confirmNewPassword: String
    ): Observable<ResourceResult<Boolean>>

    fun refreshTokens(): Single<ResourceResult<Pair<String, String>>>
    fun fetchSsoProviders(): Observable<ResourceResult<List<SsoProvider>>>
    fun register(loginRadiusRegistrationObject: RegistrationObject): Observable<ResourceResult<UserInfo>>
    /**
     * This stream carries ConsentForms with no ResourceResult around it, so a failure can reach
     * subscribers only as a stream error. register feeds it straight into the registration
     * request.
     */
    fun fetchConsentForms(): Observable<ConsentForms>
    fun verifyAccount(verifyToken: String): Observable<ResourceResult<UserInfo>>
    fun fetchProfile(): Single<ResourceResult<UserInfo>>
    fun fetchProfileByToken(accessToken: String): Single<ResourceResult<UserInfo>>
    fun unlinkAccount(
        accountId: String,
        accessToken: String
    ): Single<ResourceResult<Boolean>>

    fun updateNickname(
        accessToken: String,
        nickname: String
    ): Single<ResourceResult<Boolean>>

    fun resendVerificationEmail(email: String): Observable<ResourceResult<Unit>>
    fun updateConsents(accessToken: String, consents: ConsentForms): Observable<ResourceResult<Boolean>>
    fun checkNicknameAvailability(
        nickname: String?,
        context: Context
    ): Single<ResourceResult<Boolean>>

    class AuthRepositoryImpl(
        private val context: Context,
        private val ssoConfig: SsoConfig,
        private val ssoProvidersRepository: SocialProvidersRepository,
        private val registerMapper: RegisterMapper<RegistrationObject>,
        private val remoteService: LoginRadiusRemoteService.Endpoints,
        private val errorMapper: ErrorMapper,
        private val ssoTokenUtil: SsoTokenUtil
    ) : AuthRepository {

        private var apiKey: String? = null

        // This is a getter, so LoginRadiusSDK.validate() runs again on every access and the
        // require checks see the SDK's current state.
        val isSdkValid get() = LoginRadiusSDK.validate()

        override fun createWebLogin(): LoginRadiusSDK.WebLogin {
            // Throws IllegalArgumentException with this message when validate() is false. The same
            // guard protects createNativeLogin and fetchSsoProviders.
            require(isSdkValid) { "LoginRadius must be initialized before use" }
            return LoginRadiusSDK.WebLogin().apply { setRequired(false) }
        }

        override fun refreshTokens(): Single<ResourceResult<Pair<String, String>>> {
            return RefreshTokenRepository(ssoTokenUtil, remoteService).refreshTokens(ssoConfig.secret())
        }

        override fun resetPassword(
            resetToken: String,
            newPassword: String,
            confirmNewPassword: String
        ): Observable<ResourceResult<Boolean>> {
            return PasswordResetRepository(errorMapper).resetPassword(
                resetToken,
                newPassword,
                confirmNewPassword
            )
        }

        override fun createNativeLogin(): LoginRadiusSDK.NativeLogin {
            require(isSdkValid) { "LoginRadius must be initialized before use" }
            return LoginRadiusSDK.NativeLogin().apply { setRequired(false) }
        }

        override fun register(loginRadiusRegistrationObject: RegistrationObject): Observable<ResourceResult<UserInfo>> {
            // The second flatMap receives only the consent forms, so the sott from the first step
            // is carried across in this variable. It is set before fetchConsentForms is
            // subscribed, and each register call has its own copy.
            var sott = ""
            // The steps run in order: sott request, then consent forms, then registration with
            // both. An error in any step ends the chain before registration.
            return fetchSott()
                .flatMap { sottResponse ->
                    if (sottResponse.isSuccess) {
                        // A successful sott response must carry data. A null here throws
                        // NullPointerException inside flatMap, and that reaches subscribers as an
                        // error.
                        sott = sottResponse.data!!
                        fetchConsentForms()
                    } else {
                        TODO("handle sott request errors")
                    }
                }
                .flatMap { consentForms ->
                    RegistrationRepository(ssoConfig).register(
                        sott = sott,
                        consentForms = consentForms,
                        registrationObject = loginRadiusRegistrationObject,
                        errorMapper = errorMapper,
                        registerMapper = registerMapper
                    )
                }
        }

        // Reads the key from ssoConfig directly rather than from the apiKey field, so it does not
        // depend on initializeSdk having run.
        override fun fetchConsentForms(): Observable<ConsentForms> =
            ConsentFormsUseCase(remoteService)
                .execute(ssoConfig.apiKey())

        override fun verifyAccount(verifyToken: String): Observable<ResourceResult<UserInfo>> =
            VerifyEmailUseCase(
                ssoConfig = ssoConfig,
                ssoTokenUtil = ssoTokenUtil,
            )
                .execute(verifyToken, errorMapper)

        override fun fetchProfile(): Single<ResourceResult<UserInfo>> {
            val token = ssoTokenUtil.accessToken()

            // No stored access token: return an error result with code -40
            return if (token.isEmpty()) {
                // The empty-token case is emitted through Single.just as a normal value and no
                // request is made, so subscribers must inspect the ResourceResult instead of
                // relying on onError.
                Single.just(
                    ResourceResult.error(
                        ErrorResult.ErrorResultBuilder(-40)
                            .setMessage(context.resources.getString(R.string.trinity_mirror_error_empty_token_error))
                            .build()
                    )
                )
            } else {
                fetchProfileByToken(token)
            }
        }

        override fun fetchProfileByToken(accessToken: String): Single<ResourceResult<UserInfo>> {
            return FetchProfileUseCase(ssoConfig, errorMapper).execute(accessToken)
        }

        override fun updateNickname(
            accessToken: String,
            nickname: String
        ): Single<ResourceResult<Boolean>> {
            return UsernameUpdateRepository(errorMapper)
                .updateUsername(accessToken, nickname)
        }

        override fun unlinkAccount(
            accountId: String,
            accessToken: String
        ): Single<ResourceResult<Boolean>> {
            // Unlinking is given the SSO secret, like refreshTokens.
            return UnlinkAccountUseCase(remoteService).execute(accountId, accessToken, ssoConfig.secret())
        }

        private fun fetchSott(): Observable<ResourceResult<String>> =
            SottRepository(ssoConfig, remoteService).fetchSott()

        override fun resendVerificationEmail(email: String): Observable<ResourceResult<Unit>> =
            ResendVerificationRepository().resendVerificationEmail(
                email = email,
                errorMapper = errorMapper
            )

        override fun fetchSsoProviders(): Observable<ResourceResult<List<SsoProvider>>> {
            // require runs when the method is called, so an invalid SDK throws on the caller's
            // thread instead of producing a failed stream.
            require(isSdkValid) { "LoginRadius must be initialized before use" }

            // Uses the injected providers repository rather than a per-call helper, and
            // toObservable adapts the result to this interface.
            return ssoProvidersRepository
                .getSocialProviders(ssoConfig.apiKey())
                .toObservable()
        }

        override fun updateConsents(
            accessToken: String,
            consents: ConsentForms
        ): Observable<ResourceResult<Boolean>> {
            return ConsentsUpdateUseCase(context, remoteService)
                .execute(ssoConfig.apiKey(), accessToken, consents)
        }

        override fun checkNicknameAvailability(
            nickname: String?,
            context: Context
        ): Single<ResourceResult<Boolean>> =
            UsernameAvailabilityRepository()
                .checkUsernameAvailability(nickname, errorMapper, context)

        // Sets the LoginRadiusSDK key, site name, verification URL and reset-password URL from
        // ssoConfig. createWebLogin, createNativeLogin and fetchSsoProviders require validate() to
        // pass.
        fun initializeSdk() {
            apiKey = ssoConfig.apiKey()
            LoginRadiusSDK.Initialize()
                .apply {
                    setApiKey(ssoConfig.apiKey())
                    setSiteName(ssoConfig.siteName())
                    setVerificationUrl(ssoConfig.verificationUrl())
                    setResetPasswordUrl(ssoConfig.resetPasswordUrl())
                }
        }
    }
}

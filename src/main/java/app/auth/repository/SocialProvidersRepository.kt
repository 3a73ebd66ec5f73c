package app.auth.repository

import mapper.SocialProviderMapper
import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import model.ResourceResult
import model.SsoProvider
import io.reactivex.Single

class SocialProvidersRepository(
    private val remoteService: LoginRadiusRemoteService.Endpoints,
    private val publicationName: String
) {
    private val configUrl: String = "ciam/appInfo"

    /**
     * Loads the app config for apiKey from the config path of the server URL and maps its providers for
     * publicationName. Request failures propagate as Single errors.
     */
    fun getSocialProviders(apiKey: String): Single<ResourceResult<List<SsoProvider>>> =
        remoteService.socialProviders(configUrl, apiKey)
            .map {
                ResourceResult.success(
                    SocialProviderMapper.mapProviders(it.socialSchema.providers, publicationName)
                )
            }
}

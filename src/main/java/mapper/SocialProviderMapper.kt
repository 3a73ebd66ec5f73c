package mapper

import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import model.SsoProvider

object SocialProviderMapper {
    /** Each provider of the app config, its sign-in returning to the publication's app. */
    fun mapProviders(providers: List<LoginRadiusRemoteService.Provider>, publicationName: String): List<SsoProvider> =
        providers.map { SsoProvider(it.name, "${it.endpoint}?callback=$publicationName://sso") }
}

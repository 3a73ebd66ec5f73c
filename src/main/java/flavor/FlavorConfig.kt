package flavor

/**
 * The build flavor's constants. The base URL of the servers the app talks to is a setting: the
 * system property "jaltevio.server.url" points it at the local server in stubs/ (see README).
 */
class FlavorConfig(
    val serverUrl: String = System.getProperty(SERVER_URL_PROPERTY) ?: DEFAULT_SERVER_URL,
    private val podcastsEnabled: Boolean = true,
    /** How many articles the top stories topic holds; zero leaves the stored count alone. */
    val topStoriesCount: Long = 20,
    /** Base URL of Instagram's embed endpoint (the local server's by default). */
    val instagramUrl: String = serverUrl,
    /** Base URL of the comments service (the local server's by default). */
    val commentsUrl: String = serverUrl
) {
    fun isPodcastsEnabled(): Boolean = podcastsEnabled

    val publicationName = "jaltevio"
    val ssoApiKey = "jaltevio-android"
    val ssoSecret = "jaltevio-proxy"
    val ssoSiteName = "jaltevio"

    /** The platform, site and app version the news API's URLs name. */
    fun getPlatform(): String = "android"

    fun siteId(): Int = 1

    fun getVersion(): Int = 1

    /** The Instagram app's id and client token, joined into the embed endpoint's access token. */
    fun appId(): String = "jaltevio-news"

    fun clientToken(): String = "local-client-token"

    /** The pages the my account screen opens. */
    val termsUrl get() = serverUrl + "pages/terms"
    val privacyUrl get() = serverUrl + "pages/privacy"
    val supportUrl get() = serverUrl + "pages/support"
    val licensesUrl get() = serverUrl + "pages/licenses"

    /** The app's own site: links on it are the app's, never opened outside. */
    val deepLinkPrefix = "jaltevio.news"

    /** Topic pages: comment counts on the teasers; an advert slot after every [advertsInterval] articles. */
    fun isCommentsEnabled(): Boolean = true

    val advertsInterval = 4

    /** How many articles stand above the popular tag teaser. */
    val popularTagPosition = 3

    /** The Chartbeat account the app's page views go to. */
    fun chartbeatKey(): String = "jaltevio-android"

    companion object {
        const val SERVER_URL_PROPERTY = "jaltevio.server.url"
        const val DEFAULT_SERVER_URL = "http://localhost:8080/"
    }
}

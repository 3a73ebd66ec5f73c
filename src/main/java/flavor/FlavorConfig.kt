package flavor

/**
 * The build flavor's constants. The base URL of the servers the app talks to is a setting: the
 * system property "jaltevio.server.url" points it at the local server in stubs/ (see README).
 */
class FlavorConfig(
    val serverUrl: String = System.getProperty(SERVER_URL_PROPERTY) ?: DEFAULT_SERVER_URL,
    private val podcastsEnabled: Boolean = true,
    /** How many articles the top stories topic holds; zero leaves the stored count alone. */
    val topStoriesCount: Long = 20
) {
    fun isPodcastsEnabled(): Boolean = podcastsEnabled

    val publicationName = "jaltevio"
    val ssoApiKey = "jaltevio-android"
    val ssoSecret = "jaltevio-proxy"
    val ssoSiteName = "jaltevio"

    /** The Chartbeat account the app's page views go to. */
    fun chartbeatKey(): String = "jaltevio-android"

    companion object {
        const val SERVER_URL_PROPERTY = "jaltevio.server.url"
        const val DEFAULT_SERVER_URL = "http://localhost:8080/"
    }
}

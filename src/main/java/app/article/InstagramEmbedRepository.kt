/*
 * Fetches the HTML embed for an Instagram post from the remote service and stores it through the
 * content type helper before emitting it. getEmbed works on a database the caller supplies, while
 * fetchEmbed passes the mirror database's writable handle.
 */
package app.article

import android.database.sqlite.SQLiteDatabase
import com.jaltevio.social.data.InstagramRemoteService
import content.ContentTypeHelper
import database.MirrorDatabaseHelper
import flavor.FlavorConfig
import io.reactivex.Single

class InstagramEmbedRepository(
    private val instagramRemoteService: InstagramRemoteService.Endpoints,
    private val mirrorDatabaseHelper: MirrorDatabaseHelper,
    private val contentTypeHelper: ContentTypeHelper,
    private val flavorConfig: FlavorConfig
) {
    fun getEmbed(db: SQLiteDatabase, topicKey: String, articleId: String, instagramId: String?): Single<String> {
        // A null or empty ID never reaches the remote service; the IllegalArgumentException is
        // handed to Single.error rather than thrown.
        if (instagramId.isNullOrEmpty()) {
            return Single.error(IllegalArgumentException("Missing Instagram ID: $instagramId"))
        }
        val accessToken: String = flavorConfig.appId() + "|" + flavorConfig.clientToken()
        // The save in doOnSuccess runs before subscribers get the HTML, so a throw there becomes
        // an error, and a null html field fails the map with a NullPointerException.
        return InstagramRemoteService.getEmbed(instagramRemoteService, instagramId, accessToken)
            .map { instagramEmbedResponse -> instagramEmbedResponse.html!! }
            .doOnSuccess { html ->
                contentTypeHelper.saveInstagramEmbed(db, topicKey, articleId, instagramId, html)
            }
    }

    fun fetchEmbed(topicKey: String, articleId: String, instagramId: String): Single<String> {
        return getEmbed(mirrorDatabaseHelper.getWritableDatabase(), topicKey, articleId, instagramId)
    }
}

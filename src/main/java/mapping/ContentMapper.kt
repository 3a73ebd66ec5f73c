/*
 * Maps each kind of news API content DTO to a ContentRecord row. Every public map method hands the
 * shared Params (topic, article, parent row, order) and the DTO's own type string to one private
 * builder. The builder fills only the columns that kind of item uses and leaves the rest null.
 */
package mapping

import com.jaltevio.news.remote.model.content.ContentEmbedDto
import com.jaltevio.news.remote.model.content.ContentFactboxDto
import com.jaltevio.news.remote.model.content.ContentGalleryDto
import com.jaltevio.news.remote.model.content.ContentImageDto
import com.jaltevio.news.remote.model.content.ContentInstagramDto
import com.jaltevio.news.remote.model.content.ContentLiveEventDto
import com.jaltevio.news.remote.model.content.ContentParagraphDto
import com.jaltevio.news.remote.model.content.ContentPodcastDto
import com.jaltevio.news.remote.model.content.ContentTweetDto
import com.jaltevio.news.remote.model.content.ContentVideoDto
import content.ContentRecord

/** Turns the news API's content items into content rows. */
class ContentMapper {

    /** Whose item it is ([parentId]: the article's row) and its position. */
    class Params(val topicKey: String, val articleId: String?, val parentId: String, val order: Int)

    /**
     * Any column the caller does not name stays null. The record's type is the DTO's type string
     * as given, not a fixed value per method.
     */
    private fun record(p: Params, type: String, title: String? = null, text: String? = null, url: String? = null, externalId: String? = null) =
        ContentRecord(p.topicKey, p.articleId, p.parentId, p.order, type, title, text, url, externalId)

    fun mapParagraph(p: Params, dto: ContentParagraphDto) = record(p, dto.type, text = dto.text)

    fun mapImage(p: Params, dto: ContentImageDto) = record(p, dto.type, title = dto.caption, url = dto.url)

    fun mapVideo(p: Params, dto: ContentVideoDto) = record(p, dto.type, title = dto.caption, url = dto.url)

    fun mapGallery(p: Params, dto: ContentGalleryDto) = record(p, dto.type, title = dto.title)

    /**
     * A tweet keeps its raw JSON in the text column and its id as the external id.
     */
    fun mapTweet(p: Params, dto: ContentTweetDto) = record(p, dto.type, text = dto.tweetJson, externalId = dto.tweetId)

    /**
     * An Instagram item stores only its id; no text or URL is written here.
     */
    fun mapInstagram(p: Params, dto: ContentInstagramDto) = record(p, dto.type, externalId = dto.instagramId)

    fun mapEmbed(p: Params, dto: ContentEmbedDto) = record(p, dto.type, text = dto.html, url = dto.url)

    fun mapLiveEvent(p: Params, dto: ContentLiveEventDto) = record(p, dto.type, title = dto.title, url = dto.url)

    fun mapPodcast(p: Params, dto: ContentPodcastDto) = record(p, dto.type, title = dto.title, url = dto.url)

    fun mapFactbox(p: Params, dto: ContentFactboxDto) = record(p, dto.type, title = dto.title, text = dto.text)
}

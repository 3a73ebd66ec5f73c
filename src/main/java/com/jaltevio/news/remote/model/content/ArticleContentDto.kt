/*
 * Reads an article's mixed content items: a Moshi adapter factory picks a subclass from each
 * item's type field, and each subclass reports through isValid whether it has enough to be shown.
 * The factory claims only ArticleContentDto itself, so the subclass adapters it delegates to come
 * from the Moshi instance's other factories.
 */
package com.jaltevio.news.remote.model.content

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types

/** One content item of an article (or its lead media); its [type] names its class. */
sealed class ArticleContentDto {
    /**
     * Kept as received, so its case may differ from the lowercase key that chose the class.
     */
    abstract val type: String

    /** Whether the item holds what it needs to be shown. */
    open fun isValid(): Boolean = true

    companion object {
        private val TYPES = mapOf(
            "paragraph" to ContentParagraphDto::class.java, "image" to ContentImageDto::class.java,
            "video" to ContentVideoDto::class.java, "gallery" to ContentGalleryDto::class.java,
            "tweet" to ContentTweetDto::class.java, "instagram" to ContentInstagramDto::class.java,
            "embed" to ContentEmbedDto::class.java, "live-event" to ContentLiveEventDto::class.java,
            "podcast" to ContentPodcastDto::class.java, "factbox" to ContentFactboxDto::class.java,
            "ignored" to ContentIgnoredDto::class.java
        )

        /** Reads an item as the class its type names, and writes it as its own class. */
        val ADAPTER_FACTORY = JsonAdapter.Factory { type, _, moshi ->
            if (Types.getRawType(type) != ArticleContentDto::class.java) return@Factory null
            object : JsonAdapter<ArticleContentDto>() {
                override fun fromJson(reader: JsonReader): ArticleContentDto? {
                    // The whole item is read into a map first so its type can be seen before an
                    // adapter is chosen; an item that is an array or a string fails here.
                    val value = reader.readJsonValue() as? Map<*, *> ?: throw JsonDataException("Not an object")
                    // Example: "Image" is lowercased to "image" and picks ContentImageDto; a
                    // missing, non-string or unlisted type such as "quiz" throws, failing the
                    // parse of whatever holds the item.
                    val itemClass = TYPES[(value["type"] as? String)?.lowercase()]
                        ?: throw JsonDataException("Unknown content type: ${value["type"]}")
                    // The subclass is not ArticleContentDto, so this factory returns null for it
                    // and the call does not recurse.
                    return moshi.adapter(itemClass).fromJsonValue(value)
                }

                /**
                 * nullSafe writes null itself before reaching here, so value is not null; the
                 * runtime class's adapter writes the fields, type included.
                 */
                override fun toJson(writer: JsonWriter, value: ArticleContentDto?) {
                    moshi.adapter(value!!.javaClass).toJson(writer, value)
                }
            }.nullSafe()
        }
    }
}

data class ContentParagraphDto(override val type: String, val text: String? = null) : ArticleContentDto() {
    /**
     * Whitespace-only text counts as blank, so such a paragraph is invalid.
     */
    override fun isValid() = !text.isNullOrBlank()
}

data class ContentImageDto(override val type: String, val url: String? = null, val caption: String? = null) : ArticleContentDto() {
    override fun isValid() = !url.isNullOrBlank()
}

data class ContentVideoDto(override val type: String, val url: String? = null, val caption: String? = null) : ArticleContentDto() {
    override fun isValid() = !url.isNullOrBlank()
}

data class ContentGalleryDto(override val type: String, val title: String? = null, val included: List<ContentImageDto> = emptyList()) :
    ArticleContentDto() {
    /**
     * One included image is enough, even if its url is missing.
     */
    override fun isValid() = included.isNotEmpty()
}

data class ContentTweetDto(override val type: String, val tweetId: String? = null, val tweetJson: String? = null) : ArticleContentDto() {
    /**
     * Only the id is required; tweetJson may be absent.
     */
    override fun isValid() = !tweetId.isNullOrBlank()
}

/** The embed itself is fetched by its id when the article is processed. */
data class ContentInstagramDto(override val type: String, val instagramId: String? = null) : ArticleContentDto()

data class ContentEmbedDto(override val type: String, val html: String? = null, val url: String? = null) : ArticleContentDto() {
    /**
     * A url without html is not enough.
     */
    override fun isValid() = !html.isNullOrBlank()
}

data class ContentLiveEventDto(override val type: String, val title: String? = null, val url: String? = null) : ArticleContentDto() {
    override fun isValid() = !url.isNullOrBlank()
}

data class ContentPodcastDto(override val type: String, val title: String? = null, val url: String? = null) : ArticleContentDto() {
    override fun isValid() = !url.isNullOrBlank()
}

data class ContentFactboxDto(override val type: String, val title: String? = null, val text: String? = null) : ArticleContentDto() {
    override fun isValid() = !text.isNullOrBlank()
}

/** An item the app does not show; [Data.kind] says what it was. */
data class ContentIgnoredDto(override val type: String, val data: Data) : ArticleContentDto() {
    data class Data(val kind: String? = null)
}

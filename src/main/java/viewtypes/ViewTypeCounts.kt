package viewtypes

/**
 * How many views of each teaser type the main screen's shared pool keeps for its pages' lists; the
 * ordinals are the teaser adapter's view types.
 */
object ViewTypeCounts {
    enum class ViewType { ARTICLE, ARTICLE_WITH_TAG, ADVERT, POPULAR_TAGS }

    fun all(): Map<ViewType, Int> = mapOf(
        ViewType.ARTICLE to 20, ViewType.ARTICLE_WITH_TAG to 10, ViewType.ADVERT to 4, ViewType.POPULAR_TAGS to 2
    )
}

package viewtypes

/** How many views of each teaser type the main screen's shared pool keeps for its pages' lists. */
object ViewTypeCounts {
    enum class ViewType { ARTICLE, ADVERT, POPULAR_TAGS }

    fun all(): Map<ViewType, Int> = mapOf(ViewType.ARTICLE to 20, ViewType.ADVERT to 4, ViewType.POPULAR_TAGS to 2)
}

package teaser

import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Tag
import config.DeviceConfig
import flavor.FlavorConfig
import kotlinx.coroutines.rx2.await
import repository.ArticleRepository

/**
 * The articles' teasers, in order: an advert slot after every [FlavorConfig.advertsInterval]
 * articles (twice as many on tablets), and a non-empty [popularTagTeaser] after the first
 * [FlavorConfig.popularTagPosition] articles (or all, when fewer). A pull to refresh maps alike.
 */
fun List<ArticleUi>.mapItems(
    fromPullToRefresh: Boolean,
    isSignedIn: Boolean,
    flavorConfig: FlavorConfig,
    deviceConfig: DeviceConfig,
    popularTagTeaser: TeaserItem.PopularTagTeaser
): List<TeaserItem> {
    val advertsInterval = flavorConfig.advertsInterval * if (deviceConfig.isTablet()) 2 else 1
    val popularTagAfter = minOf(flavorConfig.popularTagPosition, size)
    val items = ArrayList<TeaserItem>()
    forEachIndexed { index, article ->
        items += TeaserItem.Article(article, isSignedIn)
        if (index + 1 == popularTagAfter && !popularTagTeaser.isEmpty()) items += popularTagTeaser
        if ((index + 1) % advertsInterval == 0) items += TeaserItem.Advert
    }
    return items
}

/** [articles] without those in [shown]. */
fun excludeArticles(articles: List<ArticleUi>, shown: List<ArticleUi>): List<ArticleUi> {
    val shownIds = shown.mapTo(HashSet()) { it.id }
    return articles.filterNot { it.id in shownIds }
}

/** The tag most of the articles carry (the first seen of equals); null when none has a tag. */
fun findPopularTag(articles: List<ArticleUi>): Tag? =
    articles.flatMap { it.tags }
        .groupingBy { it }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key

/** The teaser's articles as now stored for its tag (those still there); unchanged when they can't be read. */
suspend fun resolvePopularTagTeaser(
    teaser: TeaserItem.PopularTagTeaser,
    articleRepository: ArticleRepository
): TeaserItem.PopularTagTeaser {
    val stored = runCatching { articleRepository.observeSolriRaByKey(teaser.topicKey()).await() }
        .getOrElse { return teaser }
    val ids = teaser.articles.mapTo(HashSet()) { it.id }
    return teaser.copy(articles = stored.filter { it.id in ids })
}

/*
 * Drives a topic page's store by turning view intents and refresh actions into coroutine work,
 * messages (`Msg`) and one-off labels. A refresh loads the topic and its articles on `ioContext`
 * with up to three retries. It builds teaser items, adding a popular-tag teaser when the
 * `enable_popular_tags` flag is on. It then switches to `mainContext` to detect changed items,
 * fill advert placeholders, dispatch `TopicLoaded` and dispatch per-article comment counts.
 * Actions that need sign-in publish an SSO label and rerun themselves when an SSO event with the
 * same origin arrives. Only the observer from the latest login request is kept. Bookmarks,
 * navigation and analytics go through the injected repositories and published labels.
 */
package topic.ui.page

import ads.AdFormat
import adverts.AdvertsRepository
import app.analytics.api.EventTracker
import app.analytics.api.TopicTracker
import app.analytics.api.ScrollDepth
import android.net.Uri
import app.solrira.SolriRaSource
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.getOrElse
import com.github.michaelbull.result.onFailure
import com.github.michaelbull.result.runCatching
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Tag
import com.jaltevio.domain.model.Topic
import com.jaltevio.domain.model.auth.SsoEvent
import commentdata.CommentCount
import commentdata.SiteInfo
import comments.CommentsRepository
import app.common.CollectionUtils
import config.DeviceConfig
import flavor.FlavorConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import network.NetworkChecker
import page.TopicStore.Label
import page.TopicStore.ViewIntent
import page.TopicStore.ViewState
import timber.log.Timber
import config.RemoteConfig
import repository.ArticleRepository
import repository.TopicRepository
import app.sso.SsoRepository
import teaser.ArticleWrapper
import teaser.TeaserItem
import teaser.excludeArticles
import teaser.findPopularTag
import teaser.mapItems
import teaser.resolvePopularTagTeaser
import java.util.LinkedList

internal class TopicExecutor(
  private val topicRepository: TopicRepository,
  private val articleRepository: ArticleRepository,
  private val commentRepository: CommentsRepository,
  private val ssoRepository: SsoRepository,
  private val bookmarksRepository: SolriRaSource,
  private val bookmarksAnalyticsRepository: EventTracker,
  private val advertsRepository: AdvertsRepository,
  private val networkChecker: NetworkChecker,
  private val flavorConfig: FlavorConfig,
  private val deviceConfig: DeviceConfig,
  private val remoteConfig: RemoteConfig,
  private val topicAnalyticsRepository: TopicTracker,
  val mainContext: CoroutineDispatcher,
  val ioContext: CoroutineDispatcher
) : CoroutineExecutor<ViewIntent, ExecutorAction, ViewState, Msg, Label>(mainContext) {

  /**
   * Observer started by the most recent `ssoLogin`; each new login request cancels it first, so
   * only the latest pending action is rerun after sign-in.
   */
  private var loginJob: Job? = null

  private fun getState(): ViewState = state()

  private fun refreshTopic(
    topicKey: String,
    fromPullToRefresh: Boolean,
    oldTeasers: List<TeaserItem>,
    ads: List<TeaserItem>?,
    oldPopularTagTeaser: TeaserItem.PopularTagTeaser?
  ) {
    scope.launch(ioContext) {
      // Destructuring a kotlin-result `Result` gives its value, or null on `Err`, so a failed
      // topic load leaves `topic` null after logging.
      val (topic) = runCatching {
        topicRepository
          .observeTopic(topicKey)
          .retry(3)
          .await()
      }.onFailure { Timber.d(it) }

      // Without a topic nothing is dispatched, and the state keeps its previous teasers and
      // adverts.
      topic ?: return@launch

      refreshUnlessSections(topicKey)

      // A failed article load is not fatal: the page is built from an empty list instead.
      val articles = runCatching {
        articleRepository.observeSolriRaByKey(topicKey)
          .retry(3)
          .await()
      }.getOrElse { emptyList() }

      // Chosen before `mapItems` because the teaser list is built with the popular-tag teaser
      // already in it.
      val popularTagTeaser = pickPopularTagTeaser(
        articles,
        oldPopularTagTeaser
      )

      val teaserItems = articles.mapItems(
        fromPullToRefresh,
        ssoRepository.isSignedIn(),
        flavorConfig,
        deviceConfig,
        popularTagTeaser
      )

      // Order matters: the diff compares against the old teasers, adverts are resolved before
      // interleaving, and comment counts are fetched only after `TopicLoaded`, so their indexes
      // refer to the list just dispatched.
      withContext(mainContext) {
        calculateDiff(oldTeasers, teaserItems)
        val adverts = loadAdverts(topic, teaserItems, ads)
        dispatch(Msg.TopicLoaded(topic, teaserItems.interleaveAdverts(adverts), adverts, popularTagTeaser))
        loadComments(teaserItems)
      }
    }
  }

  /**
   * The index sent is the position among `Article` items only, not in the full list. For [Article
   * A, Advert, Article B], A gets 0 and B gets 1. Articles missing from `result` get a count of 0.
   */
  private suspend fun processBulkCommentCountResponse(
    teaserList: List<TeaserItem>,
    result: List<ArticleUi>
  ) {
    val articles = result
      .associateBy { it.id }

    teaserList.asSequence()
      .filterIsInstance<TeaserItem.Article>()
      .forEachIndexed { index, teaserItem ->
        val article = articles[teaserItem.article.id]
        val commentCount = article?.commentCount ?: 0
        withContext(mainContext) { dispatch(Msg.CommentCountUpdated(index, commentCount)) }
      }
  }

  /**
   * Returns an empty teaser when no popular tag is found or following it fails. Otherwise it loads
   * that tag's articles, drops those already shown in this topic, and adds comment counts; a
   * failed load gives the teaser no articles.
   */
  private suspend fun fetchPopularTagsTeaser(
    articles: List<ArticleUi>
  ): TeaserItem.PopularTagTeaser {
    val tag = findPopularTag(articles)
      ?: return TeaserItem.PopularTagTeaser()

    val popularTagTopicKey = topicRepository.getTopicKey(tag)
    // A tag that can't be followed gives an empty teaser too.
    runCatching { topicRepository.followTag(tag).await() }.onFailure { return TeaserItem.PopularTagTeaser() }
    // Right after the follow, the popular tag's topic is marked as not followed.
    topicRepository.setTopicFollowed(popularTagTopicKey, false)

    val popularTagArticles = runCatching {
      val popularArticles = articleRepository.observeSolriRaByKey(popularTagTopicKey).retry(3).await()
      excludeArticles(popularArticles, articles).bulkComments()
    }.getOrElse { emptyList() }

    return TeaserItem.PopularTagTeaser(
      tag,
      popularTagTopicKey,
      popularTagArticles
    )
  }

  /**
   * An existing non-empty teaser is resolved again instead of picking a new tag. A fresh fetch
   * happens only when there is none or it is empty, and a disabled flag always yields an empty
   * teaser.
   */
  private suspend fun pickPopularTagTeaser(
    articles: List<ArticleUi>,
    oldPopularTagTeaser: TeaserItem.PopularTagTeaser?
  ): TeaserItem.PopularTagTeaser {
    return if (remoteConfig.isEnabled("enable_popular_tags")) {
      when {
        oldPopularTagTeaser == null ||
          oldPopularTagTeaser.isEmpty() -> fetchPopularTagsTeaser(articles)

        else -> resolvePopularTagTeaser(oldPopularTagTeaser, articleRepository)
      }
    } else {
      TeaserItem.PopularTagTeaser()
    }
  }

  /**
   * Only `Article` items count, and sorting makes order irrelevant. [A, B] and [B, A] compare
   * equal, while adding or removing an article does not.
   */
  private fun articleIdHashes(items: List<TeaserItem>): List<Int> =
    items
      .filterIsInstance<TeaserItem.Article>()
      .map { it.article.id.hashCode() }
      .sorted()

  private fun haveItemsChanged(old: List<TeaserItem>, new: List<TeaserItem>): Boolean =
    articleIdHashes(old) != articleIdHashes(new)

  private fun calculateDiff(
    old: List<TeaserItem>?,
    new: List<TeaserItem>
  ) {
    // A first load, with no previous teasers, never reports `ItemsChanged`.
    if (old.isNullOrEmpty()) return

    if (haveItemsChanged(old, new)) {
      scope.launch {
        withContext(mainContext) { dispatch(Msg.ItemsChanged) }
      }
    }
  }

  private suspend fun loadAdverts(
    currentTopic: Topic?,
    teaserItems: List<TeaserItem>,
    cachedAdverts: List<TeaserItem>?
  ): List<TeaserItem> {
    // Cached adverts are returned unchanged even if the number of placeholders has changed since
    // they were loaded.
    if (cachedAdverts != null) return cachedAdverts

    // Offline gives no adverts, so every placeholder stays in the list unfilled.
    if (networkChecker.isConnected().not()) {
      return emptyList()
    }

    val adverts = ArrayList<TeaserItem>()
    // one advert request per advert placeholder
    val advertSlots = teaserItems.count { it is TeaserItem.Advert }
    // Requests run one after another, and failures are only logged. With 3 placeholders and 1
    // error, the list holds 2 adverts.
    repeat(advertSlots) {
      when (val result = advertsRepository.loadAdvert(getAdsUnitId(currentTopic), AdFormat.Teaser)) {
        is Ok -> adverts.add(TeaserItem.LoadedAdvert(result.value))
        is Err -> Timber.e(result.error)
      }
    }

    return adverts
  }

  /**
   * Only articles that `articlesWithComments` keeps are sent for counts; the rest are dispatched
   * with 0.
   */
  private suspend fun loadComments(teaserList: List<TeaserItem>) {
    if (CollectionUtils.isNullOrEmpty(teaserList)) return

    val articles = teaserList.articlesWithComments().bulkComments()
    processBulkCommentCountResponse(teaserList, articles)
  }

  private suspend fun List<ArticleUi>.bulkComments(): List<ArticleUi> {
    // The host of the first article's URL is used for the whole batch. An empty list gives an
    // empty URL.
    val url = if (isNotEmpty()) get(0).url else ""
    var host = ""
    try {
      // `Uri.getHost` can return null; assigning it to the non-null `host` throws
      // `NullPointerException`, which leaves `host` as the empty string.
      host = Uri.parse(url).host
    } catch (e: NullPointerException) {
      // without a host the empty one is used
    }

    return fetchCommentCounts(this, host)
  }

  /**
   * Counts are matched by the key "<siteName>-prod-<id>", e.g. site "s" and id "42" give
   * "s-prod-42". A missing entry sets 0. The `ArticleUi` objects are changed in place, and
   * duplicate ids collapse to the last one.
   */
  private fun applyCommentCounts(
    articleUis: List<ArticleUi>,
    responseItems: List<CommentCount>,
    siteInfo: SiteInfo
  ): List<ArticleUi> {
    val articles = articleUis
      .associateBy { it.id }
    val commentCounts = responseItems
      .associateBy { it.key }

    return articles
      .mapValues {
        it.value.run {
          val key = "${siteInfo.siteName}-prod-${it.key}"
          this.commentCount = commentCounts[key]?.count ?: 0
          this
        }
      }
      .values.toList()
  }

  /**
   * With comments disabled in the flavor config, this yields an empty list for any input.
   */
  private fun List<TeaserItem>.articlesWithComments(): List<ArticleUi> =
    filterIsInstance<TeaserItem.Article>()
      .map { it.article }
      .filter { flavorConfig.isCommentsEnabled() && it.hasComments }

  /**
   * Adverts fill placeholders in order. Extra adverts are dropped, and placeholders without an
   * advert stay in place. With 3 placeholders and 2 adverts, the third placeholder remains.
   */
  private fun List<TeaserItem>.interleaveAdverts(
    adverts: List<TeaserItem>
  ): List<TeaserItem> {
    val adsQueue = LinkedList(adverts)
    return map { teaserItem ->
      if (teaserItem is TeaserItem.Advert) {
        adsQueue.poll() ?: teaserItem
      } else {
        teaserItem
      }
    }
  }

  /**
   * When signed out, `action` runs at once, then a login starts whose callback calls this method
   * again. The retry sees the user signed in and toggles the bookmark.
   */
  private fun toggleBookmark(
    articleWrapper: ArticleWrapper,
    topicKey: String,
    isPuzzle: Boolean,
    action: () -> Unit
  ) {
    if (ssoRepository.isSignedIn().not()) {
      action()

      ssoLogin(
        ssoOrigin = SsoEvent.SsoEventOrigin.Bookmarks(SsoEvent.Trigger.Teaser),
        callback = {
          toggleBookmark(
            articleWrapper,
            topicKey,
            isPuzzle,
            action
          )
        })

      return
    }

    articleWrapper.article.run {
      when {
        // The direction comes from the `isBookmarked` flag on the wrapper captured at click time.
        isBookmarked -> removeBookmark(
          id,
          topicKey,
          isPuzzle
        )
        else -> addBookmark(
          id,
          topicKey,
          isPuzzle
        )
      }
    }
  }

  private fun addBookmark(articleId: String, topicKey: String, isPuzzle: Boolean) {
    scope.launch(ioContext) {
      // The analytics event is sent only after the repository call completes; if it throws,
      // tracking is skipped.
      bookmarksRepository.addArticle(topicKey, articleId).await()
      bookmarksAnalyticsRepository.trackBookmarkAdded(topicKey, articleId, isPuzzle)
    }
  }

  private fun removeBookmark(articleId: String, topicKey: String, isPuzzle: Boolean) {
    scope.launch(ioContext) {
      // Same ordering as adding: the removal is tracked only once the repository call has
      // completed.
      bookmarksRepository.removeArticle(topicKey, articleId).await()
      bookmarksAnalyticsRepository.trackBookmarkRemoved(topicKey, articleId, isPuzzle)
    }
  }

  /**
   * Signed-out users are sent to login first, and the same method runs again on a matching SSO
   * event.
   */
  private fun openNewsDigest() {
    if (ssoRepository.isSignedIn().not()) {
      ssoLogin(
        ssoOrigin = SsoEvent.SsoEventOrigin.NewsDigest,
        callback = { openNewsDigest() }
      )
      return
    }

    publish(Label.NavigateToNewsDigestAction)
  }

  private fun onOpenTagClick(
    teaserTopicKey: String,
    topicKey: String,
    articleWrapper: ArticleWrapper
  ) {
    // With tap-tag teasers on, the article's first tag is opened under `topicKey`. Otherwise the
    // article opens, and section analytics use `teaserTopicKey`.
    if (isTapTagTeasersEnabled()) {
      openTag(articleWrapper.article.tags[0], topicKey)
    } else {
      openArticle(teaserTopicKey, articleWrapper)
      trackSectionClick(teaserTopicKey, articleWrapper.article.section)
    }
  }

  private fun openArticle(
    topicKey: String,
    articleWrapper: ArticleWrapper
  ) {
    Label.OpenArticleAction(
      articleWrapper.detailsType,
      articleWrapper.article
    )
      .let(::publish)

    topicAnalyticsRepository.trackArticleClick(
      topicKey,
      articleWrapper.article.id,
      articleWrapper.detailsType
    )
  }

  private fun openPuzzleOrLogin(articleWrapper: ArticleWrapper) {
    // Login is demanded only when the user is signed out and the article requires it. After login,
    // `UserLoggedInAction` is published before the puzzle opens.
    if (ssoRepository.isSignedIn().not() && articleWrapper.article.isLoginRequired) {
      ssoLogin(
        ssoOrigin = SsoEvent.SsoEventOrigin.Puzzle,
        callback = {
          publish(Label.UserLoggedInAction)
          openPuzzleOrLogin(articleWrapper)
        }
      )
      return
    }

    var link = articleWrapper.article.puzzleLink

    // A null or empty puzzle link falls back to the article's regular link.
    if (link.isNullOrEmpty()) {
      link = articleWrapper.article.link
    }

    Label.PuzzleAction(
      articleWrapper.article.url,
      link
    ).let(::publish)
  }

  private fun onTeaserClick(
    topic: Topic?,
    topicKey: String,
    articleWrapper: ArticleWrapper
  ) {
    if (isTapTagTeasersEnabled()) {
      openTag(articleWrapper.article.tags[0], topicKey)
    } else {
      openArticle(topic, topicKey, articleWrapper)
      trackSectionClick(topicKey, articleWrapper.article.section)
    }
  }

  private fun openArticle(
    topic: Topic?,
    topicKey: String,
    articleWrapper: ArticleWrapper
  ) {
    // Puzzles bypass the article-click tracking below. Non-puzzle articles are tracked even when
    // no topic is loaded, although nothing is published then.
    if (articleWrapper.article.isPuzzle) {
      openPuzzleOrLogin(articleWrapper)
    } else {
      if (topic != null) {
        Label.OpenTopicArticleAction(
          articleWrapper,
          topic
        ).let(::publish)
      }
      topicAnalyticsRepository.trackArticleClick(topicKey, articleWrapper.article.id, articleWrapper.detailsType)
    }
  }

  private fun isTapTagTeasersEnabled(): Boolean =
    remoteConfig.isEnabled("enable_tap_tag_teasers")

  private fun ssoLogin(ssoOrigin: SsoEvent.SsoEventOrigin, callback: () -> Unit) {
    loginJob?.cancel()
    publish(Label.SsoLogin(ssoOrigin))
    loginJob = observeLogin(ssoOrigin) { callback() }
  }

  /**
   * Collection does not stop after the first match: every later event with an equal origin reruns
   * the callback until the job is cancelled or the scope ends.
   */
  private fun observeLogin(ssoOrigin: SsoEvent.SsoEventOrigin, callback: () -> Unit): Job =
    scope.launch {
      flow { emitAll(ssoRepository.ssoEvents().asFlow()) }
        .map { event -> event.origin }
        .filter { origin -> origin == ssoOrigin }
        .collect { callback() }
    }

  private fun refreshUnlessSections(topicKey: String) {
    // Topics other than sections are fetched again when stale.
    if (!topicKey.contains("sections")) {
      topicRepository.setTopicFollowed(topicKey, false)
    }
  }

  private fun openTag(
    tag: Tag,
    teaserTopicKey: String
  ) {
    scope.launch(ioContext) {
      // A tag that can't be followed still opens.
      runCatching { topicRepository.followTag(tag).await() }
      trackTagClick(teaserTopicKey, tag)
      withContext(mainContext) {
        Label.OpenTopicTagAction(tag, teaserTopicKey)
          .let { publish(it) }
      }
    }
  }

  private fun trackTagClick(teaserTopicKey: String, tag: Tag) {
    topicAnalyticsRepository.trackTagClick(teaserTopicKey, tag.name)
  }

  private fun trackSectionClick(topicKey: String, section: String) {
    topicAnalyticsRepository.trackSectionClick(topicKey, section)
  }

  private fun trackScrollDepth(
    topicKey: String,
    percentageViewed: Int
  ) {
    topicAnalyticsRepository.trackScrollDepth(topicKey, scrollDepthFor(percentageViewed))
  }

  /**
   * Values fall to the highest bucket they reach: 80 gives 75%, 50 gives 25%, and anything under
   * 10, including negatives, gives none.
   */
  private fun scrollDepthFor(percentageViewed: Int) =
    when {
      percentageViewed >= 100 -> ScrollDepth.SCROLL_100_PERCENT
      percentageViewed >= 90 -> ScrollDepth.SCROLL_90_PERCENT
      percentageViewed >= 75 -> ScrollDepth.SCROLL_75_PERCENT
      percentageViewed >= 25 -> ScrollDepth.SCROLL_25_PERCENT
      percentageViewed >= 10 -> ScrollDepth.SCROLL_10_PERCENT
      else -> ScrollDepth.SCROLL_NONE
    }

  private fun getAdsUnitId(topicDetail: Topic?): String {
    // A topic with no ads data or no unit id requests adverts with an empty unit id.
    return topicDetail?.ads?.unitId ?: ""
  }

  override fun executeAction(action: ExecutorAction) {
    // Only refresh actions are handled. Passing the current adverts and popular-tag teaser makes
    // the refresh reuse them instead of loading new ones.
    if (action is ExecutorAction.RefreshAction) {
      refreshTopic(
        action.topicKey,
        action.fromPullToRefresh,
        getState().teasers,
        getState().adverts,
        getState().popularTagTeaser
      )
    }
  }

  internal suspend fun fetchCommentCounts(
    articleUis: List<ArticleUi>,
    host: String
  ): List<ArticleUi> {
    val url = articleUis.getOrNull(0)?.url ?: ""

    // Without site info, the articles come back unchanged, so existing counts are not reset.
    val siteInfo =
      commentRepository.getSiteInfo(host)
        ?: return articleUis

    val articleMap = articleUis
      .associateBy {
        "${siteInfo.siteName}-prod-${it.id}"
      }

    // A failed count request is logged and treated as no counts, which sets every article's count
    // to 0.
    val commentCounts = runCatching {
      commentRepository.getCommentCounts(
        siteInfo,
        articleMap,
        url
      )
    }.getOrElse { throwable ->
      Timber.d(throwable)
      emptyList()
    }

    return applyCommentCounts(articleUis, commentCounts, siteInfo)
  }

  override fun executeIntent(intent: ViewIntent) {
    when (intent) {
      is ViewIntent.PopularTagArticleClick ->
        openArticle(
          getState().topic,
          getState().topicKey,
          intent.wrapper
        )

      is ViewIntent.BookmarkClick ->
        toggleBookmark(intent.wrapper, getState().topicKey, false) {
          publish(
            Label.BookmarkedAction(intent.wrapper.detailsType)
          )
        }

      is ViewIntent.TeaserClick ->
        onTeaserClick(
          getState().topic,
          getState().topicKey,
          intent.wrapper
        )

      is ViewIntent.ActivityResult ->
        publish(Label.ForwardAction(intent.data))

      is ViewIntent.MoreArticlesClick ->
        openTag(intent.tag, intent.topicKey)

      is ViewIntent.CommentsClick ->
        openArticle(
          getState().topicKey,
          intent.wrapper
        )

      is ViewIntent.PuzzleBookmarkClick ->
        toggleBookmark(intent.wrapper, getState().topicKey, true) {
          publish(
            Label.PuzzleBookmarkedAction(intent.wrapper.detailsType, intent.position)
          )
        }

      is ViewIntent.TagClick ->
        onOpenTagClick(getState().topicKey, intent.topicKey, intent.wrapper)

      is ViewIntent.ScrollDepthIntent ->
        trackScrollDepth(getState().topicKey, intent.percentageViewed)

      // Uses the `fromPullToRefresh` value stored in the state rather than one carried by the
      // intent.
      ViewIntent.Refresh -> {
        val state = getState()
        refreshTopic(
          state.topicKey,
          state.fromPullToRefresh,
          state.teasers,
          state.adverts,
          state.popularTagTeaser
        )
      }

      // Lifecycle events are forwarded only to adverts that have loaded; placeholders are skipped.
      ViewIntent.Resume ->
        getState().adverts?.forEach { item ->
          if (item is TeaserItem.LoadedAdvert) item.advert.resume()
        }

      ViewIntent.Destroy ->
        getState().adverts?.forEach { item ->
          if (item is TeaserItem.LoadedAdvert) item.advert.destroy()
        }

      ViewIntent.Pause -> {
        getState().adverts?.forEach { item ->
          if (item is TeaserItem.LoadedAdvert) item.advert.pause()
        }
        // Pausing also checks whether the topic is stale and, if so, asks the view to refresh
        // through a label.
        if (topicRepository.isStale(getState().topicKey))
          publish(Label.RefreshAction)
      }

      ViewIntent.OpenNewsDigest ->
        openNewsDigest()
    }
  }
}

package requests

import app.article.RemoteArticleProcessor
import app.article.RemoteArticleProcessor.ArticleInput
import com.jaltevio.domain.model.Topic
import com.jaltevio.news.remote.RemoteService
import database.MirrorDatabaseHelper
import helper.ArticleHelper
import helper.TacoHelper
import io.reactivex.Completable
import repository.ArticleRepository
import timber.log.Timber
import topic.TopicArticleFetcher.ArticleReply
import topic.TopicArticleFetcher.ArticleRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches topic feeds: a topic's url answers a JSON array of articles (as the article API serves
 * one), which are stored in their order for the topic. Blocks the calling thread.
 */
class TopicRequestManager(
    private val tacoHelper: TacoHelper,
    private val endpoints: RemoteService.Endpoints,
    private val mirrorDatabaseHelper: MirrorDatabaseHelper,
    private val articleHelper: ArticleHelper,
    private val remoteArticleProcessor: RemoteArticleProcessor,
    private val articleRepository: ArticleRepository
) {
    private val requestTimes = ConcurrentHashMap<String, Long>()

    fun isTopicSelected(topicKey: String): Boolean = tacoHelper.getTopic(topicKey)?.isSelected == true

    /** When the topic was last requested in this run; 0 when never. */
    fun getLastRequestTime(topicKey: String): Long = requestTimes[topicKey] ?: 0

    /** Each topic in turn; a feed that fails is logged and the next one still fetched. */
    fun requestTopics(topics: List<Topic>) {
        topics.forEach { topic ->
            val now = System.currentTimeMillis()
            requestTimes[topic.key] = now
            tacoHelper.setLastSyncTime(now)
            fetchFeed(topic).doOnError { Timber.w(it, "feed of %s", topic.key) }.onErrorComplete().blockingAwait()
        }
    }

    private fun fetchFeed(topic: Topic): Completable = endpoints.getTopicFeed(topic.url)
        .flatMapCompletable { articles ->
            val request = ArticleRequest(
                mirrorDatabaseHelper.writableDatabase, topic.key, articleHelper.loadFlags(), articleHelper.loadContentHashes(topic.key)
            )
            Completable.concat(articles.mapIndexed { index, article ->
                remoteArticleProcessor.process(ArticleInput.fromResponse(request, ArticleReply(index, article)))
            })
        }
        .andThen(articleRepository.invalidateTopic(topic.key))
}

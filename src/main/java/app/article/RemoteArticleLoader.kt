/*
 * Fetches one article by URL, stores it through RemoteArticleProcessor, then reads it back for
 * display. The response is wrapped into an ArticleInput together with the current flags and the
 * writable mirror database. The processor stores that input, and the response's article id is then
 * used to load the UI model, which is paired with the caller's requested id.
 */
package app.article

import app.article.RemoteArticleProcessor.ArticleInput
import com.jaltevio.news.remote.RemoteService
import com.jaltevio.news.remote.model.ArticleResponseDto
import database.MirrorDatabaseHelper
import helper.ArticleHelper
import io.reactivex.Maybe
import io.reactivex.Single
import model.Article

class RemoteArticleLoader(
        private val remoteService: RemoteService.Endpoints,
        private val articleHelper: ArticleHelper,
        private val mirrorDatabaseHelper: MirrorDatabaseHelper,
        private val remoteArticleProcessor: RemoteArticleProcessor) {

    fun loadArticle(url: String, requestedArticleId: String): Single<Article> =
            remoteService.getArticle(url)
                    .retry(2)
                    .flatMapSingle { loadArticleInput(url, it) }
                    .flatMapSingle { storeArticleInput(it).toSingle { getArticleId(it) } }
                    .flatMapMaybe(::loadArticleUi)
                    .map { Article(requestedArticleId, it) }
                    .singleOrError()

    private fun loadArticleUi(articleId: Long) =
            Maybe.fromCallable { articleHelper.fetchArticleUi(articleId.toString()) }

    private fun loadArticleInput(url: String, articleResponseDto: ArticleResponseDto): Single<ArticleInput> =
            Single
                    .fromCallable { articleHelper.loadFlags() }
                    .map { flags ->
                        ArticleInput.create(
                                mirrorDatabaseHelper.writableDatabase,
                                TOPIC_KEY,
                                articleResponseDto,
                                flags,
                                url)
                    }

    private fun getArticleId(articleInput: ArticleInput) = articleInput.articleResponseDto.data.id

    private fun storeArticleInput(articleInput: ArticleInput) = remoteArticleProcessor.process(articleInput)

    companion object {
        // Single-article loads use this topic key both for the ArticleInput and as the topic whose
        // flags and position the processor updates.
        private const val TOPIC_KEY: String = "general_taco"
    }

}

/*
 * Declares an RxJava source of ArticleUi lists: articles are added or removed by id singly under a
 * topic key or in batches, and a count is read synchronously.
 */
package app.solrira

import com.jaltevio.domain.model.ArticleUi
import io.reactivex.Completable
import io.reactivex.Observable

interface SolriRaSource {
    fun getArticles(): Observable<List<ArticleUi>>
    fun addArticle(topicKey: String, articleId: String): Completable
    fun removeArticle(topicKey: String, articleId: String): Completable
    fun addArticles(articlesIds: List<String>): Completable
    fun removeArticles(articlesIds: List<String>): Completable
    fun getBookmarkCount(): Long
}

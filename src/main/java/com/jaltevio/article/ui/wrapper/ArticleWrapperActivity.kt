package com.jaltevio.article.ui.wrapper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import com.arkivanov.mvikotlin.core.rx.observer
import com.jaltevio.main.App
import com.jaltevio.main.R
import errors.ArticleError

/**
 * The article screen: a pager of articles. It is opened for a link (its data), which its store
 * resolves to an article shown here or to a link opened outside; opened from a topic's page, it
 * pages through that topic's articles.
 */
class ArticleWrapperActivity : AppCompatActivity() {

    private val store by lazy {
        val app = application as App
        ArticleWrapperStore.create(app.articleWrapperDeepLinkDelegate(), app.articleRepository)
    }
    internal lateinit var pagerAdapter: ArticlePagerAdapter
    private lateinit var pager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_wrapper)
        // Opened from a topic's page, its pages are read in that topic; a link from elsewhere has no topic of its own
        val topicKey = intent.getStringExtra(EXTRA_TOPIC_KEY)
        pagerAdapter = ArticlePagerAdapter(supportFragmentManager, lifecycle, topicKey.orEmpty())
        pager = findViewById<ViewPager2>(R.id.vpArticleWrapper).apply { adapter = pagerAdapter }
        store.states(observer(onNext = ::render))
        store.labels(observer(onNext = ::render))
        intent.dataString?.let { store.accept(ArticleWrapperStore.OpenLink(it, intent.getStringExtra(EXTRA_ARTICLE_ID), topicKey)) }
    }

    override fun onDestroy() {
        store.dispose()
        super.onDestroy()
    }

    private fun render(state: ArticleWrapperStore.State) {
        pagerAdapter.setArticles(state.articles)
        pagerAdapter.notifyDataSetChanged()
        pager.setCurrentItem(state.current, false)
    }

    private fun render(event: ArticleWrapperEvent) {
        when (event) {
            ArticleWrapperEvent.ShowLoading, ArticleWrapperEvent.ShowLoadingSelf -> progress().isVisible = true
            ArticleWrapperEvent.ShowContent, ArticleWrapperEvent.ShowContentSelf -> progress().isVisible = false
            is ArticleWrapperEvent.ShowError -> findViewById<TextView>(R.id.tvArticleWrapperError).apply {
                setText(errorText(event.error))
                isVisible = true
            }
            is ArticleWrapperEvent.OpenInternalLink -> event.articleUi.url?.let { startActivity(intent(this, it, event.articleUi.id)) }
            is ArticleWrapperEvent.OpenExternalLink -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.deepLinkUrl)))
            else -> Unit
        }
    }

    private fun progress() = findViewById<View>(R.id.pbArticleWrapper)

    private fun errorText(error: ArticleError) = when (error) {
        ArticleError.Generic.Fallback -> R.string.article_error_fallback
        ArticleError.Generic.NotFound -> R.string.article_error_not_found
        ArticleError.Generic.Http -> R.string.article_error_http
        ArticleError.Network.NoConnection -> R.string.trinity_mirror_error_no_connection
        ArticleError.Network.Unavailable -> R.string.article_error_unavailable
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"
        private const val EXTRA_TOPIC_KEY = "topic_key"

        /**
         * Opens the screen for [url]; [articleId] is the article the link names, null for any other link;
         * [topicKey] is the topic whose page opened it, null for a link opened elsewhere.
         */
        fun intent(context: Context, url: String, articleId: String?, topicKey: String? = null): Intent =
            Intent(context, ArticleWrapperActivity::class.java).setData(Uri.parse(url)).putExtra(EXTRA_ARTICLE_ID, articleId)
                .putExtra(EXTRA_TOPIC_KEY, topicKey)
    }
}

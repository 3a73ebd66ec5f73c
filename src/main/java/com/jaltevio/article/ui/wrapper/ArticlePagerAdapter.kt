/*
 * Supplies a ViewPager2 with one ArticleFragment per article, built from an internal list that
 * setArticles replaces wholesale. Each fragment also receives the topic key given to the
 * constructor. The page count is the list size, and asking for a position outside the list throws.
 */
package com.jaltevio.article.ui.wrapper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import articlepage.ArticleFragment
import com.jaltevio.domain.model.ArticleUi

internal class ArticlePagerAdapter(
    fm: FragmentManager,
    lifecycle: Lifecycle,
    private val currentTopicKey: String
) : FragmentStateAdapter(fm, lifecycle) {

    private val articles = ArrayList<ArticleUi>()

    private fun getArticle(position: Int): ArticleUi? {
        return if (position in articles.indices) {
            articles[position]
        } else {
            null
        }
    }

    /**
     * This clears the list and refills it, but it does not notify the pager, so the pages it has
     * already built are not refreshed by this call alone.
     */
    fun setArticles(articles: List<ArticleUi>) {
        this.articles.clear()
        this.articles.addAll(articles)
    }

    override fun createFragment(position: Int): Fragment {
        return getArticle(position)?.let { article ->
            ArticleFragment.newInstance(article, currentTopicKey)
        } ?: throw IllegalArgumentException("article doesn't exist on position[$position]")
    }

    override fun getItemCount() = articles.size
}

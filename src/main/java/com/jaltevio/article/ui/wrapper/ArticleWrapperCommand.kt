package com.jaltevio.article.ui.wrapper

import com.jaltevio.domain.model.ArticleUi

/** What the delegate asks the article screen's own pager to do. */
sealed class ArticleWrapperCommand {
    data class ShowArticle(val article: ArticleUi) : ArticleWrapperCommand()

    /** A topic's [articles], on the one at [current]. */
    data class ShowTopicArticles(val articles: List<ArticleUi>, val current: Int) : ArticleWrapperCommand()
}

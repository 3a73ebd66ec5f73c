package com.jaltevio.article.ui.wrapper

import com.jaltevio.domain.model.ArticleUi

/** What the delegate asks the article screen's own pager to do. */
sealed class ArticleWrapperCommand {
    data class ShowArticle(val article: ArticleUi) : ArticleWrapperCommand()
}

/*
 * Lists the events the article wrapper publishes to its screen: loading and content states in self
 * and non-self variants, errors, toggles for bookmarks, comments and scrim, login, sharing, back
 * navigation, closing and link opening. Object cases carry no data, while data classes carry what
 * the screen needs in order to act, such as an article, a URL or a share intent.
 */
package com.jaltevio.article.ui.wrapper

import android.content.Intent
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.auth.SsoEvent
import errors.ArticleError

sealed class ArticleWrapperEvent {

    object ShowLoadingSelf : ArticleWrapperEvent()
    object ShowContentSelf : ArticleWrapperEvent()
    object NavigateBack : ArticleWrapperEvent()

    object ShowLoading : ArticleWrapperEvent()
    object ShowContent : ArticleWrapperEvent()

    object ShowSharePrompt : ArticleWrapperEvent()
    data class ShowError(val error: ArticleError) : ArticleWrapperEvent()
    data class EnableBookmarks(val enable: Boolean) : ArticleWrapperEvent()
    data class EnableComments(val enable: Boolean) : ArticleWrapperEvent()
    data class EnableScrim(val enable: Boolean) : ArticleWrapperEvent()
    data class OpenLoginDialog(val origin: SsoEvent.SsoEventOrigin) : ArticleWrapperEvent()
    data class ShareArticle(val intent: Intent) : ArticleWrapperEvent()

    data class OpenInternalLink(val articleUi: ArticleUi) : ArticleWrapperEvent()
    data class OpenExternalLink(val deepLinkUrl: String) : ArticleWrapperEvent()

    object Close : ArticleWrapperEvent()
}

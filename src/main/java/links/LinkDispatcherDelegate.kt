package links

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.jaltevio.article.ui.wrapper.ArticleWrapperActivity

/** Opens the article screen for each link the app is handed (an ACTION_VIEW intent's data). */
class LinkDispatcherDelegate {

    fun open(activity: Activity, intent: Intent) {
        val link = intent.dataString ?: return
        activity.startActivity(ArticleWrapperActivity.intent(activity, link, articleId(link)))
    }

    // An article's link ends in its id ("…/news/some-title-12345"); other links name none
    private fun articleId(link: String): String? =
        Uri.parse(link).lastPathSegment?.takeLastWhile(Char::isDigit)?.ifEmpty { null }
}

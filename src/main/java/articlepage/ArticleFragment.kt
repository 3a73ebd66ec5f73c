/*
 * Shows the title from its arguments at once, then reads the article's stored contents by topic
 * and article id on the io scheduler and shows their texts. The read runs in the view lifecycle's
 * scope, so it is cancelled when the view is destroyed and does not set a view that is gone.
 */
package articlepage

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.main.App
import com.jaltevio.main.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import model.ArticleProcessedEvent

/** One page of the article screen: the article's title and the text of its stored contents. */
class ArticleFragment : Fragment(R.layout.fragment_article) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        view.findViewById<TextView>(R.id.tvArticleTitle).text = args.getString(ARG_TITLE)
        val app = requireContext().applicationContext as App
        val key = ArticleProcessedEvent(args.getString(ARG_TOPIC_KEY), args.getString(ARG_ARTICLE_ID))
        viewLifecycleOwner.lifecycleScope.launch {
            val contents = app.articleRepository.observeContentsByKey(key).subscribeOn(app.schedulerProvider.io()).await()
            // Contents without text are dropped and the rest are separated by blank lines: the
            // texts "A", null and "B" show as A, a blank line, then B.
            view.findViewById<TextView>(R.id.tvArticleContents).text = contents.mapNotNull { it.text }.joinToString("\n\n")
        }
    }

    companion object {
        private const val ARG_ARTICLE_ID = "article_id"
        private const val ARG_TITLE = "title"
        private const val ARG_TOPIC_KEY = "topic_key"

        /** Contents are stored by topic: without a topic of the page's own, the article's is read. */
        fun newInstance(article: ArticleUi, topicKey: String) = ArticleFragment().apply {
            arguments = bundleOf(
                ARG_ARTICLE_ID to article.id, ARG_TITLE to article.title, ARG_TOPIC_KEY to topicKey.ifEmpty { article.topicKey }
            )
        }
    }
}

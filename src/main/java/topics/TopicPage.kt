package topics

import android.content.Intent

/** A topic page on screen (the topics pager's pages): its topic, and the results of what it opened. */
interface TopicPage {
    fun topicKey(): String
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}

package callbacks

/** The screen holding the topic pages (MainActivity): told when a page has new articles and when a page's topic is updated. */
interface UpdateCallbacks {
    fun onNewArticlesAvailable(topicKey: String)
    fun onTopicUpdated(topicKey: String)
}

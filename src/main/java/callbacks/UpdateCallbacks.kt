package callbacks

/** What the topic pages tell the screen that holds them. */
interface UpdateCallbacks {
    fun onRefresh()
    fun onNewArticlesAvailable(topicKey: String)
    fun onTopicUpdated(topicKey: String)
    fun showSnackbar(message: String)
}

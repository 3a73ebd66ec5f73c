package errors

/** Why the article screen could not show what it was asked for. */
sealed class ArticleError {
    sealed class Generic : ArticleError() {
        object Fallback : Generic()
        object NotFound : Generic()
        object Http : Generic()
    }

    sealed class Network : ArticleError() {
        object NoConnection : Network()
        object Unavailable : Network()
    }
}

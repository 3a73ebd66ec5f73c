/*
 * Exception for a failed article push, with the URL in its message.
 */
package app.errors

class ArticlePushException(url: String) : Exception("Article push failed with url: $url")

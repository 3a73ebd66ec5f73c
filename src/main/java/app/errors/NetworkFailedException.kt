/*
 * Exception that wraps a throwable as its cause when a network call fails.
 */
package app.errors

class NetworkFailedException(throwable: Throwable) : Exception(throwable)

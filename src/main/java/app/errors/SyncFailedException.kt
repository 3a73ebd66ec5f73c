/*
 * Exception that wraps a throwable as its cause when a sync fails.
 */
package app.errors

class SyncFailedException(throwable: Throwable) : Exception(throwable)

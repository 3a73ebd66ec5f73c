/*
 * Exception that wraps a throwable as its cause when storage fails.
 */
package app.errors

class StorageFailedException(throwable: Throwable) : Exception(throwable)

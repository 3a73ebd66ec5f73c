/*
 * Exception that wraps a throwable as its cause when an upload fails.
 */
package app.errors

class UploadFailedException(throwable: Throwable) : Exception(throwable)

package app.common

/** A value that may be absent, for streams that cannot carry null. */
data class ResultOptional<T>(val value: T?) {
    companion object {
        fun <T> empty() = ResultOptional<T>(null)
        fun <T> of(value: T?) = ResultOptional(value)
    }
}

package model

/**
 * The outcome of a call: a success carries [data], a failure carries [error] (and may carry what
 * data there was).
 */
data class ResourceResult<out T>(val isSuccess: Boolean, val data: T?, val error: ErrorResult?) {
    companion object {
        fun <T> success(data: T): ResourceResult<T> = ResourceResult(true, data, null)
        fun <T> error(error: ErrorResult, data: T? = null): ResourceResult<T> = ResourceResult(false, data, error)
    }
}

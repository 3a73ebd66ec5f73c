package callback

/** A value read when it is called. */
fun interface ZeroArgCallback<T> {
    operator fun invoke(): T
}

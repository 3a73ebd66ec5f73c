package app.subjects

/** Where values are emitted to. */
fun interface SubjectEmitter<T> {
    fun onNext(value: T)
}

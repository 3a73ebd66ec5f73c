package flowutils

import io.reactivex.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.rx2.asFlow

/** The results this Observable emits, as a Flow (its error ends the Flow with that error). */
fun <T : Any> Observable<T>.asResultFlow(): Flow<T> = asFlow()

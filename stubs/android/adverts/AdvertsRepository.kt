/*
 * Stand-in for the ad service's adverts (the ad service is not served): it hands out plain
 * adverts, numbered in the order loaded, for any ad unit but a blank one (refused, as the service
 * refuses an unknown unit). An advert only keeps what it was last told: resumed, paused, destroyed.
 */
package adverts

import ads.AdFormat
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result

class AdvertsRepository {
    private var loaded = 0

    fun loadAdvert(unitId: String, format: AdFormat): Result<Advert, Throwable> =
        if (unitId.isBlank()) Err(IllegalArgumentException("no ad unit")) else Ok(Advert(unitId, format, ++loaded))
}

class Advert(val unitId: String, val format: AdFormat, val number: Int) {
    var state = State.LOADED
        private set

    fun resume() = move(State.RESUMED)

    fun pause() = move(State.PAUSED)

    fun destroy() = move(State.DESTROYED)

    private fun move(next: State) {
        if (state != State.DESTROYED) state = next
    }

    enum class State { LOADED, RESUMED, PAUSED, DESTROYED }
}

/*
 * Supplies the current time in milliseconds; SystemClock reads the wall clock.
 */
package app.common

interface Clock {

    fun get(): Long

    class SystemClock : Clock {
        override fun get(): Long {
            return System.currentTimeMillis()
        }
    }

}

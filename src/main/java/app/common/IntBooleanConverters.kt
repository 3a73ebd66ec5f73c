package app.common

/**
 * Only exactly 1 is true; 0, 2 and negatives all read as false.
 */
fun Int.intToBoolean() = this == 1

/**
 * 1 for true and 0 for false
 */
fun Boolean.booleanToInt() = if (this) 1 else 0

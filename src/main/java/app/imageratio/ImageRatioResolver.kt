package app.imageratio

/** Heights for a width at a fixed ratio (an advert slot's: 300 x 250). */
class ImageRatioResolver(private val ratio: Float = 250f / 300f) {
    fun heightFor(width: Int): Int = (width * ratio).toInt()
}

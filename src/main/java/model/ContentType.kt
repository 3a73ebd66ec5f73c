package model

/** Content item types that get more than their content row. */
enum class ContentType(private val value: String) {
    PHOTO_GALLERY("gallery"),
    INSTAGRAM("instagram");

    fun isType(type: String?): Boolean = value.equals(type, ignoreCase = true)
}

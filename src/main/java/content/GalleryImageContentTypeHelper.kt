/*
 * Inserts a gallery's images as gallery_images rows, tied to the gallery by its row id.
 */
package content

import androidx.core.content.contentValuesOf
import com.jaltevio.news.remote.model.content.ContentImageDto
import database.MirrorDatabaseHelper

/** The images of the galleries, in order. */
class GalleryImageContentTypeHelper(private val mirrorDatabaseHelper: MirrorDatabaseHelper) {

    /**
     * Positions follow the list order from 0, and only parentId's numeric id is stored, not its
     * prefix.
     */
    fun storeIncluded(included: List<ContentImageDto>, parentId: ContentIdentifier) {
        val db = mirrorDatabaseHelper.writableDatabase
        included.forEachIndexed { position, image ->
            db.insertOrThrow(
                IMAGES, null,
                contentValuesOf("gallery_id" to parentId.id, "position" to position, "url" to image.url, "caption" to image.caption)
            )
        }
    }

    companion object {
        const val IMAGES = "gallery_images"
    }
}

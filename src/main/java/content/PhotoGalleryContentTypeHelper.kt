/*
 * Stores a gallery content item as a photo_galleries row and reads it back joined with its images.
 * storeGallery returns the new row's id with the GALLERY_ prefix; its numeric part is what
 * gallery_images rows point to.
 */
package content

import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.domain.model.PhotoGalleryContentType
import com.jaltevio.news.remote.model.content.ContentGalleryDto
import database.MirrorDatabaseHelper

/** The galleries of the gallery content items; their images are GalleryImageContentTypeHelper's. */
class PhotoGalleryContentTypeHelper(private val mirrorDatabaseHelper: MirrorDatabaseHelper) {

    /**
     * content_id holds the content row's numeric id, and order is stored as position.
     */
    fun storeGallery(db: SQLiteDatabase, dto: ContentGalleryDto, contentId: ContentIdentifier, order: Int) =
        ContentIdentifier(
            db.insertOrThrow(GALLERIES, null, contentValuesOf("content_id" to contentId.id, "position" to order, "title" to dto.title)),
            PREFIX
        )

    /** The gallery of the content row [contentTableId], with its images; throws when there is none. */
    fun getGalleryWith(contentTableId: String): PhotoGalleryContentType =
        mirrorDatabaseHelper.readableDatabase.rawQuery(
            "SELECT g.title, i.url, i.caption FROM $GALLERIES g LEFT JOIN ${GalleryImageContentTypeHelper.IMAGES} i " +
                "ON i.gallery_id = g.id WHERE g.content_id = ? ORDER BY i.position",
            arrayOf(contentTableId)
        ).use { c ->
            if (!c.moveToFirst()) throw NoSuchElementException("No gallery for content $contentTableId")
            // The LEFT JOIN repeats the gallery title on every image row, so the first row
            // supplies it.
            val title = c.getString(0)
            val images = ArrayList<PhotoGalleryContentType.Image>()
            do {
                // A gallery with no images still yields one row, whose null url is skipped, giving
                // an empty list; image rows without a url are skipped too.
                if (!c.isNull(1)) images.add(PhotoGalleryContentType.Image(c.getString(1), c.getString(2)))
            } while (c.moveToNext())
            PhotoGalleryContentType(contentTableId, title, images)
        }

    companion object {
        const val GALLERIES = "photo_galleries"
        const val PREFIX = "GALLERY_"
    }
}

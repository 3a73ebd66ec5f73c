package com.jaltevio.domain.model

/** A gallery content item with its images, in order. */
data class PhotoGalleryContentType(val contentId: String, val title: String?, val images: List<Image>) {
    data class Image(val url: String?, val caption: String?)
}

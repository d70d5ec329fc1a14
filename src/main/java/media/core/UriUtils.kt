/*
 * Maps an asset's type number to a MediaStore media type, then builds a content Uri by appending a
 * row id to that type's collection; mediaTypeOf's result is what getUri expects.
 */
package media.core

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns

object UriUtils {
    /** The asset's type (1 image, 2 video, 3 audio) as a MediaStore media type. */
    fun mediaTypeOf(type: Int): Int = when (type) {
        1 -> FileColumns.MEDIA_TYPE_IMAGE
        2 -> FileColumns.MEDIA_TYPE_VIDEO
        3 -> FileColumns.MEDIA_TYPE_AUDIO
        else -> FileColumns.MEDIA_TYPE_NONE
    }

    fun getUri(id: Long, mediaType: Int): Uri {
        val base = when (mediaType) {
            FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        return ContentUris.withAppendedId(base, id)
    }
}

/*
 * Describes one media store item as an immutable value: id, path, duration, dates, size, type,
 * orientation, optional location, relative path and MIME type. relativePath is chosen once at
 * construction, and uri is rebuilt from id and type on every read. equals and hashCode cover every
 * constructor field but neither of these two derived values.
 */
package media.asset

import android.net.Uri
import java.io.File
import media.core.MediaDbUtils
import media.core.UriUtils

internal class AssetEntity(
    val id: Long,
    val path: String,
    val duration: Long,
    val createDt: Long,
    val width: Int,
    val height: Int,
    val type: Int,
    val displayName: String,
    val modifiedDate: Long,
    val orientation: Int,
    val lat: Double? = null,
    val lng: Double? = null,
    val androidQRelativePath: String? = null,
    val mimeType: String? = null,
) {
    /**
     * On Android Q this is androidQRelativePath, which may be null; otherwise it is the parent
     * directory, for example "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM", and a bare name with no
     * parent gives null.
     */
    val relativePath =
        if (MediaDbUtils.isAndroidQ()) androidQRelativePath else File(path).parent

    /**
     * Not cached: each access passes id and UriUtils.mediaTypeOf(type) to UriUtils.getUri.
     */
    val uri: Uri
        get() = UriUtils.let {
            it.getUri(id, it.mediaTypeOf(type))
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetEntity) return false

        if (id != other.id) return false
        if (path != other.path) return false
        if (duration != other.duration) return false
        if (createDt != other.createDt) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (type != other.type) return false
        if (displayName != other.displayName) return false
        if (modifiedDate != other.modifiedDate) return false
        if (orientation != other.orientation) return false
        // The optional fields match when both are null and differ when only one is null.
        if (lat != other.lat) return false
        if (lng != other.lng) return false
        if (androidQRelativePath != other.androidQRelativePath) return false
        if (mimeType != other.mimeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + createDt.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + type
        result = 31 * result + displayName.hashCode()
        result = 31 * result + modifiedDate.hashCode()
        result = 31 * result + orientation
        // A null optional field hashes as 0, consistent with equals treating two nulls as equal.
        result = 31 * result + (lat?.hashCode() ?: 0)
        result = 31 * result + (lng?.hashCode() ?: 0)
        result = 31 * result + (androidQRelativePath?.hashCode() ?: 0)
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AssetEntity(id=$id, path=$path, duration=$duration, createDt=$createDt, width=$width, height=$height, type=$type, displayName=$displayName, modifiedDate=$modifiedDate, orientation=$orientation, lat=$lat, lng=$lng, androidQRelativePath=$androidQRelativePath, mimeType=$mimeType)"
    }

}

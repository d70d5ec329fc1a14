/*
 * Carries the settings for one thumbnail request: target width and height, compression format,
 * quality and frame position. They are built from an untyped map by fromMap and compared by value.
 */
package media.asset

import android.graphics.Bitmap

/**
 * 加载缩略图参数
 * format: 0->Jpeg; 1->PNG
 */
internal class ThumbLoadOption(
    val width: Int,
    val height: Int,
    val format: Bitmap.CompressFormat,
    val quality: Int,
    val frame: Long
) {
    companion object {
        /**
         * Each key must hold an Int; a missing key or another type makes the cast throw. For
         * example width 200, height 200, format 1, quality 90 and frame 0 give a 200x200 PNG
         * option with frame 0L.
         */
        fun fromMap(map: Map<*, *>): ThumbLoadOption {
            val width = map["width"] as Int
            val height = map["height"] as Int
            val formatValue = map["format"] as Int
            val quality = map["quality"] as Int
            // The frame arrives as an Int and is widened to Long, so values beyond the Int range
            // cannot be passed in.
            val frame = (map["frame"] as Int).toLong()

            // Only 0 selects JPEG; every other value, not just 1, selects PNG.
            val format = if (formatValue == 0) {
                Bitmap.CompressFormat.JPEG
            } else {
                Bitmap.CompressFormat.PNG
            }

            return ThumbLoadOption(width, height, format, quality, frame)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThumbLoadOption) return false

        if (width != other.width) return false
        if (height != other.height) return false
        if (format != other.format) return false
        if (quality != other.quality) return false
        if (frame != other.frame) return false

        return true
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        // The enum hash is identity-based, so this hash can differ between processes even for
        // equal options.
        result = 31 * result + format.hashCode()
        result = 31 * result + quality
        result = 31 * result + frame.hashCode()
        return result
    }

    override fun toString(): String {
        return "ThumbLoadOption(width=$width, height=$height, format=$format, quality=$quality, frame=$frame)"
    }
}

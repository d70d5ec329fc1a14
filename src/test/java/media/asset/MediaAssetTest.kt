/*
 * Checks AssetEntity's derived Uri and relative path, and how ThumbLoadOption.fromMap reads a map,
 * under Robolectric.
 */
package media.asset

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaAssetTest {
    private fun asset(type: Int) =
        AssetEntity(7, "/sdcard/DCIM/a.jpg", 0, 0, 1, 1, type, "a.jpg", 0, 0, androidQRelativePath = "DCIM/")

    @Test
    fun uriIsInTheCollectionOfTheType() {
        // Type 1 maps to the images collection and 2 to video, each with id 7 appended.
        assertEquals("content://media/external/images/media/7", asset(1).uri.toString())
        assertEquals("content://media/external/video/media/7", asset(2).uri.toString())
    }

    @Test
    fun relativePathFromAndroidQIsAndroidQRelativePath() {
        assertEquals("DCIM/", asset(1).relativePath)
    }

    @Test
    fun thumbFormatZeroIsJpegAnyOtherPng() {
        val map = mapOf("width" to 10, "height" to 20, "format" to 0, "quality" to 90, "frame" to 3)
        // Format 0 gives JPEG, and the Int frame 3 becomes the Long 3L.
        assertEquals(ThumbLoadOption(10, 20, Bitmap.CompressFormat.JPEG, 90, 3L), ThumbLoadOption.fromMap(map))
        // Any format other than 0, here 2, gives PNG.
        assertEquals(Bitmap.CompressFormat.PNG, ThumbLoadOption.fromMap(map + ("format" to 2)).format)
    }

    @Test(expected = NullPointerException::class)
    fun thumbMissingKeyThrows() {
        // A missing key throws NullPointerException rather than falling back to a default.
        ThumbLoadOption.fromMap(mapOf("width" to 10))
    }
}

/*
 * Reports whether the device runs API level 29 (Android Q) or newer.
 */
package media.core

import android.os.Build

object MediaDbUtils {
    fun isAndroidQ(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

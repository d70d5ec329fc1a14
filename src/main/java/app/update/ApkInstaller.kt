/*
 * Opens the system package installer for an APK file, parses an update-check JSON reply into
 * SystemVersion, and reads the app's own version code. install turns the file into a file Uri.
 * resolveFilePath maps that Uri back to a filesystem path, querying the content resolver first.
 * startInstall then builds a VIEW intent whose data Uri depends on the API level.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

internal object ApkInstaller {

    fun install(context: Context, file: File) {
        val uri = Uri.fromFile(file)
        installFromUri(context, uri)
    }

    private fun installFromUri(context: Context, uri: Uri) {
        val filePath = resolveFilePath(context, uri)
        startInstall(context, filePath.path)
    }

    private fun startInstall(context: Context, apkFilePath: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // From N on, file Uris may not be exposed to other apps, so a FileProvider content Uri
        // with a read grant is used; getUriForFile throws if no provider with this authority
        // covers the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            val fileProvider = "${context.applicationInfo.packageName}.fileProvider"
            val contentUri =
                FileProvider.getUriForFile(context, fileProvider, File(apkFilePath))
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(
                Uri.fromFile(File(apkFilePath)),
                "application/vnd.android.package-archive"
            )
            // NEW_TASK is set on both branches so startActivity also works from a non-Activity
            // context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    private fun resolveFilePath(context: Context, uri: Uri): File {
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
        // If the resolver returns a cursor, the DATA column of its first row becomes the path;
        // with no cursor the Uri's own path is used.
        context.contentResolver.query(uri, projection, null, null, null)?.let { cursor ->
            val column = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
            cursor.moveToFirst()
            return File(cursor.getString(column))
        }
        return File(uri.path)
    }

    /**
     * Expects a "data" object holding int systemVersion and mode and string url and describe; for
     * example systemVersion 5 and mode 1 give SystemVersion(systemVersion=5, mode=1). Bad JSON or
     * any missing key is caught and yields null, and the fields that are not read keep their
     * defaults.
     */
    fun parseVersion(json: String): SystemVersion? {
        return try {
            val jsonObject = JSONObject(json).getJSONObject("data")
            val systemVersion = jsonObject.getInt("systemVersion")
            val mode = jsonObject.getInt("mode")
            val url = jsonObject.getString("url")
            val describe = jsonObject.getString("describe")
            SystemVersion(
                describe = describe,
                mode = mode,
                systemVersion = systemVersion,
                url = url
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException, which is declared here for Java callers.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(mContext: Context): Int {
        //获取软件版本号，对应AndroidManifest.xml下android:versionCode
        return mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionCode
    }
}

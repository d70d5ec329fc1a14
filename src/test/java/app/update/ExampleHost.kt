/*
 * Builds a Robolectric harness around UpdatePlugin, plus a runnable example that feeds it an
 * update JSON file. Host records traffic both ways: calls the plug-in sends toward Dart land in
 * sent through the messenger's function, and replies and notImplemented counts come from the
 * Result each call passes. Toasts are copied from ShadowToast as clicks and looper tasks run. Its
 * constructor prepares providers and free space, then attaches the plug-in to the engine and then
 * the activity. Tests then send a call, drive the main looper with idleUntil and read or tap the
 * dialog.
 */
package app.update

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.liulishuo.okdownload.OkDownloadProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/**
 * Does for UpdatePlugin what the Flutter engine, the Dart side and Android do: an Activity, the
 * engine and activity bindings, the providers that Robolectric creates only on demand, free
 * space for the download, and the calls over the channel.
 */
class Host {
    /**
     * Every call the plug-in sends on the channel, in order.
     */
    val sent = mutableListOf<MethodCall>()
    /**
     * Appended only by noteToasts, one text per check, so two toasts shown between checks leave
     * only the later one here.
     */
    val toasts = mutableListOf<String>()
    var notImplemented = 0
    val replies = mutableListOf<Any?>()
    /**
     * The function sees what the plug-in sends toward Dart; the channel name is ignored.
     */
    private val messenger = BinaryMessenger { _, call -> sent += call }
    /**
     * setup() takes the Activity through create, start and resume, so a dialog can be shown on it.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin = UpdatePlugin()
    val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)

    init {
        // Robolectric creates content providers only when asked, so the downloader's provider and
        // the one behind the install Uri are set up before the plug-in runs.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        Robolectric.setupContentProvider(FileProvider::class.java)
        // Reports the cache directory as having free blocks, so a download that checks for room
        // can proceed.
        ShadowStatFs.registerStats(activity.cacheDir, 100_000, 100_000, 100_000)
        // Engine first, then activity, the order the Flutter engine uses.
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    /** Sends a call as the Dart side would; false when no handler takes it. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Boolean =
        messenger.deliver("flutter_update", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                // Each success, null included, adds one entry.
                replies += result
            }

            override fun notImplemented() {
                notImplemented++
            }
        })

    /**
     * Wraps version, mode and url in the JSON shape the plug-in reads, with a fixed describe text;
     * showUpdateDialog(2, 0, url) sends systemVersion 2 and mode 0.
     */
    fun showUpdateDialog(version: Int, mode: Int, url: String) = call("showUpdateDialog", mapOf(
        "jsonString" to """{"data":{"systemVersion":$version,"mode":$mode,"url":"$url","describe":"修复若干问题"}}""",
        "canCancel" to true))

    /** The dialog on screen, or null. */
    val dialog get() = (ShadowDialog.getLatestDialog() as UpgradeDialog?)?.takeIf { it.isShowing }

    /**
     * Both helpers throw when no dialog is showing or the id is not in its layout.
     */
    fun text(id: Int) = dialog!!.findViewById<TextView>(id)!!.text.toString()
    fun visibility(id: Int) = dialog!!.findViewById<View>(id)!!.visibility

    /**
     * performClick runs the listener at once, and noteToasts then records any toast it showed.
     */
    fun tap(id: Int) {
        dialog!!.findViewById<View>(id)!!.performClick()
        noteToasts()
    }

    /** Runs the main looper task by task until [done], for at most [seconds]. */
    fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
        // The shadow lets the test run main-looper tasks one at a time, so done is checked between
        // tasks.
        val looper = shadowOf(Looper.getMainLooper())
        // A wall-clock deadline: seconds 20 gives now plus 20000 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            // Download work posts to the looper from other threads, so an idle looper is polled
            // every millisecond instead of ending the wait.
            if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
            noteToasts()
        }
    }

    fun idleUntilToast(text: String) = idleUntil { text in toasts }

    /**
     * True once any toast other than the download-start one has been noted.
     */
    fun downloadEnded() = toasts.any { it != "开始下载apk" }

    /**
     * nextStartedActivity removes the intent it returns, so a second read gives the next one or
     * null.
     */
    val startedIntent: Intent? get() = shadowOf(activity.application).nextStartedActivity

    private fun noteToasts() {
        // Counts are compared, not texts, so at most one new toast is taken per call.
        if (ShadowToast.shownToastCount() > toasts.size) toasts += ShadowToast.getTextOfLatestToast()
    }
}

/** The start: mvn -B test -Dtest=ExampleHost -Dupdate.json=update.json */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host()
        // The update.json system property names the file; without it, update.json in the working
        // directory is read.
        val json = File(System.getProperty("update.json") ?: "update.json").readText()
        host.call("showUpdateDialog", mapOf("jsonString" to json, "canCancel" to true))
        host.sent.forEach { println("plug-in sent: ${it.method} ${it.arguments}") }
        host.replies.forEach { println("plug-in answered: $it") }
        val dialog = host.dialog
        if (dialog == null) {
            println("no dialog: the version is not newer than ${ApkInstaller.getVersionCode(host.activity)}, or the JSON is malformed")
            return
        }
        println("dialog: ${host.text(R.id.message)}")
        println("cancel shows: ${host.visibility(R.id.cancel) == View.VISIBLE}")
        host.tap(R.id.confirm)
        // Waits up to 60 seconds, since the URL in the file may be slow to download.
        host.idleUntil(60) { host.downloadEnded() }
        println("percent: ${dialog.subtitleView?.text}")
        host.toasts.forEach { println("toast: $it") }
        // Printed only when the plug-in started an Activity.
        host.startedIntent?.let { println("install intent: ${it.action} ${it.data} ${it.type}") }
    }
}

/*
 * Drives UpdatePlugin end to end under Robolectric through Host, against a local HTTP server that
 * serves one fixed 40,000-byte APK. Each test builds its own Host, sends showUpdateDialog over the
 * channel and taps the dialog's buttons. It then runs the main looper until a given toast appears
 * or the download ends. Finally it checks the toasts, the cached file, the progress bar and the
 * install intent. Each test instance has its own server and latch, and stop opens the latch and
 * shuts the server so a held response does not outlive the test. Two smaller tests cover the click
 * throttle and parseVersion.
 */
package app.update

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdatePluginTest {
    /**
     * Bytes cycle through 0..255 as they wrap, so a truncated or reordered download fails the byte
     * comparison.
     */
    private val apk = ByteArray(40_000) { it.toByte() }
    /**
     * Opened only by stop; until then slow.apk's body stops after 1000 bytes.
     */
    private val release = CountDownLatch(1)

    /** Serves the APK; slow.apk holds all but its first bytes until [release]; anything else is 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool keeps a held slow.apk response from blocking other requests.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.path
                // Any other path, such as missing.apk or app.zip, gets 404 with no body.
                if (path != "/app.apk" && path != "/slow.apk") {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    // Set by hand so a HEAD request, which gets -1 and no body, still sees the
                    // full 40,000-byte size.
                    exchange.responseHeaders["Content-Length"] = apk.size.toString()
                    exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else apk.size.toLong())
                    if (exchange.requestMethod == "GET") {
                        exchange.responseBody.write(apk, 0, 1000)
                        // Waits at most 20 seconds, so the handler ends even if the latch is never
                        // opened.
                        if (path == "/slow.apk") release.await(20, TimeUnit.SECONDS)
                        exchange.responseBody.write(apk, 1000, apk.size - 1000)
                    }
                }
            } catch (ignored: Exception) {
            }
            // Runs after a failed write too, such as a client that drops the connection mid-body.
            exchange.close()
        }
        start()
    }
    /**
     * Port 0 let the system pick a free port; the chosen one is read back here.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() {
        // Opens the latch first, so a held handler finishes writing and exits before the server
        // stops.
        release.countDown()
        server.stop(0)
    }

    @Test
    fun showUpdateDialogOnlyForANewerVersionAndAlwaysAnswers() {
        val host = Host()
        host.showUpdateDialog(2, 1, "$base/app.apk")
        assertEquals("修复若干问题", host.text(R.id.message))
        assertEquals(View.VISIBLE, host.visibility(R.id.cancel))
        host.dialog!!.dismiss()
        // Mode 0 hides cancel, while mode 1 shows it.
        host.showUpdateDialog(2, 0, "$base/app.apk")
        assertEquals(View.GONE, host.visibility(R.id.cancel))
        host.dialog!!.dismiss()
        host.showUpdateDialog(1, 1, "$base/app.apk")
        assertNull(host.dialog)
        // Truncated JSON shows no dialog but is still answered.
        host.call("showUpdateDialog", mapOf("jsonString" to "{\"data\":"))
        assertNull(host.dialog)
        // Four calls give four getFlutterMethod sends and four null replies, so every
        // showUpdateDialog sends the same message and answers success(null), dialog or not.
        assertEquals(List(4) { "getFlutterMethod" }, host.sent.map { it.method })
        assertEquals(mapOf("msg" to "这是来自Android端的数据"), host.sent[0].arguments)
        assertEquals(List(4) { null }, host.replies)
    }

    @Test
    fun otherMethodIsNotImplemented() {
        val host = Host()
        // True because a handler is registered; it answers notImplemented and sends nothing toward
        // Dart.
        assertTrue(host.call("getPlatformVersion"))
        assertEquals(1, host.notImplemented)
        assertTrue(host.replies.isEmpty())
        assertTrue(host.sent.isEmpty())
    }

    @Test
    fun dialogGoesToTheActivityAfterConfigChangeAndNoneAfterDetach() {
        val host = Host()
        host.plugin.onDetachedFromActivityForConfigChanges()
        val rotated = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(rotated))
        host.showUpdateDialog(2, 1, "$base/app.apk")
        // Dialog wraps the context it is given, so the comparison goes through baseContext.
        assertSame(rotated, (host.dialog!!.context as ContextWrapper).baseContext)
        host.dialog!!.dismiss()
        host.plugin.onDetachedFromActivity()
        host.showUpdateDialog(2, 1, "$base/app.apk")
        assertNull(host.dialog)
        // With no Activity the call still replies, which makes two replies in all, but shows
        // nothing.
        assertEquals(2, host.replies.size)
        host.plugin.onDetachedFromEngine(host.binding)
        // Engine detach removes the handler, so deliver finds none and returns false.
        assertFalse(host.call("showUpdateDialog"))
    }

    @Test
    fun confirmDownloadsAndInstallsThenInstallsAgain() {
        val host = Host()
        host.showUpdateDialog(2, 1, "$base/app.apk")
        host.tap(R.id.confirm)
        host.idleUntil { host.downloadEnded() }
        assertEquals(listOf("开始下载apk", "下载完成"), host.toasts)
        assertArrayEquals(apk, File(host.activity.cacheDir, "update.apk").readBytes())
        assertEquals(View.VISIBLE, host.visibility(R.id.buttonLayout))
        // Progress max and value count bytes, 40,000 of 40,000 here.
        assertEquals(apk.size, host.dialog!!.progressBar!!.max)
        assertEquals(apk.size, host.dialog!!.progressBar!!.progress)
        // Percent has two decimals, for example 100.00%.
        assertTrue(host.text(R.id.subtitle).matches(Regex("\\d+\\.\\d\\d%")))
        assertInstall(host.startedIntent!!)

        Thread.sleep(1000) // past the click throttle
        // A second confirm once the file is in place starts the install again.
        host.tap(R.id.confirm)
        assertInstall(host.startedIntent!!)
    }

    /**
     * An install is an ACTION_VIEW of the cached update.apk through a content Uri, typed as a
     * package archive.
     */
    private fun assertInstall(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://app.update.fileProvider/apk/update.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun failedDownloadOffersRetryAndStartsAnew() {
        val host = Host()
        host.showUpdateDialog(2, 1, "$base/missing.apk")
        host.tap(R.id.confirm)
        host.idleUntil { host.downloadEnded() }
        assertEquals("重试", host.text(R.id.confirm))
        assertEquals("下载失败，请检查网络状态", host.toasts.last())
        // Waits past the throttle so the retry tap is not ignored.
        Thread.sleep(1000)
        host.tap(R.id.confirm)
        // Four toasts: two from the first attempt and two from the retry.
        host.idleUntil { host.toasts.size == 4 }
        assertEquals(listOf("开始下载apk", "下载失败，请检查网络状态"), host.toasts.drop(2))
        assertNull(host.startedIntent)
    }

    @Test
    fun confirmWhileDownloadingSaysSoAndCancelStopsIt() {
        val host = Host()
        host.showUpdateDialog(2, 1, "$base/slow.apk")
        host.tap(R.id.confirm)
        // slow.apk holds back its body after 1000 bytes, so the download stays running.
        host.idleUntilToast("开始下载apk")
        Thread.sleep(1000)
        host.tap(R.id.confirm)
        // The while-downloading notice comes straight from the click, with no looper run needed.
        assertEquals("正在下载apk", host.toasts.last())
        host.tap(R.id.cancel)
        // Cancel dismisses at once; its toast comes later through the looper.
        assertNull(host.dialog)
        host.idleUntilToast("下载已取消")
        assertNull(host.startedIntent)
    }

    @Test
    fun confirmWithoutApkUrlDownloadsNothing() {
        val host = Host()
        host.showUpdateDialog(2, 1, "$base/app.zip")
        host.tap(R.id.confirm)
        // Refused at once: one error toast, no start toast and no file.
        assertEquals(listOf("app下载链接有误"), host.toasts)
        assertFalse(File(host.activity.cacheDir, "update.apk").exists())
    }

    @Test
    fun secondClickWithinIntervalIsIgnored() {
        var clicks = 0
        val view = View(RuntimeEnvironment.getApplication())
        view.setThrottledClickListener { clicks++ }
        view.performClick()
        // Two clicks in a row fall within the interval, so only the first runs.
        view.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun parseVersionGivesRecordOrNull() {
        val json = """{"data":{"systemVersion":3,"mode":1,"url":"http://h/a.apk","describe":"d"}}"""
        assertEquals(SystemVersion(describe = "d", mode = 1, systemVersion = 3, url = "http://h/a.apk"),
            ApkInstaller.parseVersion(json))
        // Non-JSON input gives null rather than throwing, as does a record missing mode, url or
        // describe.
        assertNull(ApkInstaller.parseVersion("not json"))
        assertNull(ApkInstaller.parseVersion("""{"data":{"systemVersion":3}}"""))
    }
}

/*
 * Runs the in-app APK update flow. checkUpdate compares the server version with the installed
 * version code and shows an UpgradeDialog wired to DialogListener. On confirm, the URL is checked
 * and download either starts an okdownload task into the cache directory or reuses the existing
 * one. DownloadCallback then drives the dialog's button, progress bar and percentage text, and
 * hands the finished file to ApkInstaller. The downloadTask and dialog fields are shared by all
 * three parts: a null downloadTask means the next confirm starts a fresh download.
 */
package app.update

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class UpdateManager {

    /**
     * Set only in download; it is cleared on failure and by onCancel so that a later confirm
     * builds a new task.
     */
    private var downloadTask: DownloadTask? = null //下载任务
    private  var fileName: String? = null
    private var dialog: UpgradeDialog? = null


    /**
     * Reads manager.dialog on every event, so updates go to whichever dialog was shown last; when
     * it is null, the UI updates do nothing.
     */
    private class DownloadCallback(private val context: Context, private val manager: UpdateManager) : DownloadListener1() {
        override fun retry(task: DownloadTask, e: ResumeFailedCause) {

        }

        override fun taskStart(task: DownloadTask, info: Listener1Assist.Listener1Model) {
            Toast.makeText(context, "开始下载apk", Toast.LENGTH_SHORT).show()
            // The confirm button stays disabled while the download runs and is always re-enabled
            // in taskEnd.
            manager.dialog?.confirmButton?.isEnabled = false
            manager.dialog?.confirmButton?.text = "立即更新"
            manager.dialog?.buttonLayout?.visibility = View.VISIBLE
        }

        override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
            // intValueExact needs both byte counts to fit in an Int, or it throws
            // ArithmeticException.
            val maxValue = BigDecimal(totalLength).intValueExact()
            val progressValue = BigDecimal(currentOffset).intValueExact()
            manager.dialog?.progressBar?.max = maxValue //dialog设置下载进度的条目
            manager.dialog?.progressBar?.progress = progressValue //dialog设置下载进度的条目
            //设置下载进度的百分比
            val percent = BigDecimal(currentOffset).divide(BigDecimal(totalLength),4, RoundingMode.HALF_UP)
            val percent100 = percent.multiply(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).toString()
            val percentTxt = String.format("%s%%", percent100)
            manager.dialog?.subtitleView?.text = percentTxt
        }

        /**
         * COMPLETED installs the file. CANCELED only shows a toast and keeps the task. Any other
         * cause relabels the button, cancels the task and clears it.
         */
        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, info: Listener1Assist.Listener1Model) {
            manager.dialog?.confirmButton?.isEnabled = true
            if (EndCause.COMPLETED == cause) {
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show()
                Log.e("path", "" + task.file)
                task.file?.let { ApkInstaller.install(context, it) }
            } else if (EndCause.CANCELED == cause) {
                Toast.makeText(context, "下载已取消", Toast.LENGTH_SHORT).show()
            } else {
                manager.dialog?.confirmButton?.text = "重试"
                Toast.makeText(context, "下载失败，请检查网络状态", Toast.LENGTH_SHORT).show()
                task.cancel()
                // With the field null, the next confirm takes the create branch in download
                // instead of reporting that a download is running.
                manager.downloadTask = null
            }
        }

        override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {

        }
    }

    private class DialogListener(private val version: SystemVersion?, private val manager: UpdateManager,
                         context: Context) : UpgradeDialog.Listener {
        private val context: Context

        init {
            this.context = context
        }

        /**
         * A null version or URL does nothing, with no toast.
         */
        override fun onConfirm(dialog: UpgradeDialog) {
            val url = version?.url
            if (url != null) {
                if (manager.isApkUrl(url)){
                    manager.download(url, dialog.context)
                }else{
                    Toast.makeText(context, "app下载链接有误", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * The task is cleared as well as cancelled, so reopening and confirming starts a new
         * download.
         */
        override fun onCancel(dialog: UpgradeDialog) {
            manager.downloadTask?.cancel()
            manager.downloadTask = null
            dialog.dismiss()
        }
    }



    /**
     * Synchronized on the manager, so two quick confirms cannot both see a null task and enqueue
     * two downloads.
     */
    @Synchronized
    private fun download(url: String, context: Context) {
        if (downloadTask == null) {
            // Only https URLs containing ".apk" take their last path segment as the name, so
            // "/app.apk" gives "app.apk"; http URLs keep "update.apk".
            fileName = "update.apk"
            //从下载链接中获取apk名字
            if (url.contains("https://") && url.contains(".apk")) {
                fileName = url.substring(url.lastIndexOf("/") + 1)
            }
            //创建下载任务
            downloadTask = DownloadTask.Builder(url, File(context.cacheDir.path))
                .setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(false)
                .setConnectionCount(1)
                .build()
            //执行下载任务
            downloadTask?.enqueue(DownloadCallback(context, this))
        } else {
            //获取下载状态
            val status = StatusUtil.isCompleted(downloadTask!!)
            // An existing task that is complete is installed again without downloading; otherwise
            // the user is told it is still downloading.
            if (status) {
                //获取下载路径
                val file = downloadTask?.file
                if (file != null) {
                    //跳转apk
                    ApkInstaller.install(context, file)
                }
            } else {
                Toast.makeText(context, "正在下载apk", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Requires an http or https prefix and a literal ".apk" ending, so a URL with a query after
     * ".apk" is rejected.
     */
    fun isApkUrl(url: String): Boolean {
        return url.startsWith("http://") && url.endsWith(".apk") || url.startsWith("https://") && url.endsWith(".apk")
    }

    /**
     * A missing version or systemVersion counts as 0, so no dialog appears. Only mode == 1 passes
     * true to UpgradeDialog, and each shown dialog replaces the stored one.
     */
    fun checkUpdate(context: Context, version: SystemVersion?) {
        val versionCode = ApkInstaller.getVersionCode(context)
        if ((version?.systemVersion ?: 0) > versionCode) {
            dialog =
                UpgradeDialog(context, (version?.mode ?: 0) == 1).showMessage(version?.describe, DialogListener(version, this, context))
        }
    }

}

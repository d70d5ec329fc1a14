package app.update

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import g4.a_2
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class UpdateManager {

    private var downloadTask: v3.c_2? = null //下载任务
    private  var fileName: String? = null
    private var dialog: UpgradeDialog? = null


    private class DownloadCallback(private val context: Context, private val obj: UpdateManager) : a_2() {
        override fun g(task: v3.c_2, e: y3.b_2) {

        }

        override fun l(task: v3.c_2, info: h4.a_2.b_2) {
            Toast.makeText(context, "开始下载apk", Toast.LENGTH_SHORT).show()
            obj.dialog?.confirmButton?.isEnabled = false
            obj.dialog?.confirmButton?.text = "立即更新"
            obj.dialog?.buttonLayout?.visibility = View.VISIBLE
        }

        override fun j(task: v3.c_2, currentOffset: Long, totalLength: Long) {
            val maxValue = BigDecimal(totalLength).intValueExact()
            val progressValue = BigDecimal(currentOffset).intValueExact()
            obj.dialog?.progressBar?.max = maxValue //dialog设置下载进度的条目
            obj.dialog?.progressBar?.progress = progressValue //dialog设置下载进度的条目
            //设置下载进度的百分比
            val percent = BigDecimal(currentOffset).divide(BigDecimal(totalLength),4, RoundingMode.HALF_UP)
            val percent100 = percent.multiply(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).toString()
            val percentTxt = String.format("%s%%", percent100)
            obj.dialog?.subtitleView?.text = percentTxt
        }

        override fun p(task: v3.c_2, cause: y3.a_2, realCause: Exception?, info: h4.a_2.b_2) {
            obj.dialog?.confirmButton?.isEnabled = true
            if (y3.a_2.COMPLETED == cause) {
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show()
                Log.e("path", "" + task.l())
                task.l()?.let { ApkInstaller.install(context, it) }
            } else if (y3.a_2.CANCELED == cause) {
                Toast.makeText(context, "下载已取消", Toast.LENGTH_SHORT).show()
            } else {
                obj.dialog?.confirmButton?.text = "重试"
                Toast.makeText(context, "下载失败，请检查网络状态", Toast.LENGTH_SHORT).show()
                task.i()
                obj.downloadTask = null
            }
        }

        override fun i(task: v3.c_2, blockCount: Int, currentOffset: Long, totalLength: Long) {

        }
    }

    private class DialogListener(private val version: SystemVersion?, private val obj: UpdateManager,
                         context: Context) : UpgradeDialog.Listener {
        private val context: Context

        init {
            this.context = context
        }

        override fun onConfirm(dialog: UpgradeDialog) {
            val url = version?.url
            if (url != null) {
                if (obj.isApkUrl(url)){
                    obj.download(url, dialog.context)
                }else{
                    Toast.makeText(context, "app下载链接有误", Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onCancel(dialog: UpgradeDialog) {
            val downloadTask = obj.downloadTask
            downloadTask?.i()
            obj.downloadTask = null
            dialog.dismiss()
        }
    }



    @Synchronized
    private fun download(url: String, context: Context) {
        if (downloadTask == null) {
            fileName = "update.apk"
            //从下载链接中获取apk名字
            if (url.contains("https://") && url.contains(".apk")) {
                fileName = url.substring(url.lastIndexOf("/") + 1)
            }
            //创建下载任务
            downloadTask = v3.c_2.a_2(url, File(context.cacheDir.path))
                .c(fileName)
                .d(30)
                .e(false)
                .b(1)
                .a()
            //执行下载任务
            downloadTask?.k(DownloadCallback(context, this))
        } else {
            //获取下载状态
            val status = v3.g_2.a(downloadTask!!)
            if (status) {
                //获取下载路径
                val file = downloadTask?.l()
                if (file != null) {
                    //跳转apk
                    ApkInstaller.install(context, file)
                }
            } else {
                Toast.makeText(context, "正在下载apk", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun isApkUrl(url: String): Boolean {
        return url.startsWith("http://") && url.endsWith(".apk") || url.startsWith("https://") && url.endsWith(".apk")
    }

    fun checkUpdate(context: Context, version: SystemVersion?) {
        val versionCode = ApkInstaller.getVersionCode(context)
        if ((version?.systemVersion ?: 0) > versionCode) {
            dialog =
                UpgradeDialog(context, (version?.mode ?: 0) == 1).showMessage(version?.describe, DialogListener(version, this, context))
        }
    }

}

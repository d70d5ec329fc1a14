package app.update

import android.app.Activity
import java.lang.ref.WeakReference
import l5.n_2
import m5.b0_2

class UpdatePlugin: u4.a_2, c5.k_2.c_2, v4.a_2 {
  private lateinit var channel : c5.k_2
  private var activityRef: WeakReference<Activity>? = null // 持有 Activity 的弱引用
  private  val updateManager = UpdateManager()
  override fun l(flutterPluginBinding: u4.a_2.b_2) {
    channel = c5.k_2(flutterPluginBinding.b(), "flutter_update")
    channel.e(this)
  }

  override fun a(call: c5.j_2, result: c5.k_2.d_2) {
      if (call.a == "showUpdateDialog") {
          // 通过弱引用安全地获取 Activity
          val activity = activityRef
          if (activity != null) {
              val jsonString= call.a("jsonString") as String?
              val canCancel= call.a("canCancel") as Boolean?
              val version=jsonString?.let { ApkInstaller.parseVersion(it) }
              activityRef?.get()?.let { updateManager.checkUpdate(it, version) }
          }
          channel.c("getFlutterMethod", b0_2.b(n_2.a("msg", "这是来自Android端的数据") ));
      } else {
          result.c()
      }
  }

  override fun e(binding: u4.a_2.b_2) {
    channel.e(null)
  }

  override fun f(binding: v4.c_2) {
    activityRef = WeakReference(binding.d()) // 建立弱引用关联
  }

  override fun i() {

  }

  override fun h(binding: v4.c_2) {

  }
  override fun b() {
    activityRef = null // 释放引用
  }
}

/*
 * Bridges the Dart "flutter_update" method channel to a single UpdateManager, so download state
 * lasts across calls. The ActivityAware callbacks keep a weak Activity reference current. For
 * "showUpdateDialog", onMethodCall parses the JSON version, runs checkUpdate on the attached
 * activity, invokes a Dart callback and then replies.
 */
package app.update

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

class UpdatePlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  /**
   * This is null from detach until reattach, including during configuration changes, and calls
   * made in that window skip the update check.
   */
  private var activityRef: WeakReference<Activity>? = null // 持有 Activity 的弱引用
  private  val updateManager = UpdateManager()
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_update")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      if (call.method == "showUpdateDialog") {
          // 通过弱引用安全地获取 Activity
          if (activityRef != null) {
              // A missing jsonString or an unparsable one leaves version null, which checkUpdate
              // treats as no update.
              val jsonString= call.argument<String>("jsonString")
              val canCancel= call.argument<Boolean>("canCancel")
              val version=jsonString?.let { ApkInstaller.parseVersion(it) }
              activityRef?.get()?.let { updateManager.checkUpdate(it, version) }
          }
          // This runs even when no activity is attached, and result.success(null) then always
          // replies.
          channel.invokeMethod("getFlutterMethod", mapOf("msg" to "这是来自Android端的数据") );
          result.success(null)
      } else {
          result.notImplemented()
      }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops further Dart calls from reaching this instance.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityRef = WeakReference(binding.activity) // 建立弱引用关联
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activityRef = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activityRef = WeakReference(binding.activity)
  }
  override fun onDetachedFromActivity() {
    activityRef = null // 释放引用
  }
}

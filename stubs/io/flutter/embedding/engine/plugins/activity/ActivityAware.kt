// Stand-in for the Flutter engine (no registry serves its Android embedding): only what
// UpdatePlugin calls and what a host needs to attach it to an Activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Flutter's ActivityPluginBinding is an interface with listeners.
 */
class ActivityPluginBinding(val activity: Activity)

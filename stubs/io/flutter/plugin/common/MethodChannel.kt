// Stand-in for the Flutter engine (no registry serves its Android embedding): method calls
// pass as objects, with no codec and no Dart side. The host delivers calls through the
// messenger and sees, through the function it gives the messenger, what the plug-in sends back.
package io.flutter.plugin.common

class BinaryMessenger(private val toDart: (channel: String, call: MethodCall) -> Unit) {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands a call from the Dart side to the channel's handler; false when it has none. */
    fun deliver(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }

    fun send(channel: String, call: MethodCall) = toDart(channel, call)
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(); without it, a handler here can only succeed or answer
     * notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

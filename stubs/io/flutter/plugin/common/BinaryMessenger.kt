// Stand-in for the Flutter engine's binary messenger: hands a call sent on a channel's name to the
// handler that channel set, and the reply back to the sender.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setHandler(name: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** Returns false when no handler answers on [name]. */
    fun send(name: String, call: MethodCall, reply: MethodChannel.Result): Boolean {
        val handler = handlers[name] ?: return false
        // Hands over the MethodCall itself and runs the handler synchronously, whereas Flutter's
        // messenger carries encoded ByteBuffer messages.
        handler.onMethodCall(call, reply)
        return true
    }
}

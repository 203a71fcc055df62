// Stand-in for the Flutter engine's method channel, made from a messenger and a name, with its
// handler and reply types.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /** Sets the channel's handler, or clears it with null. */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Has no error(), which Flutter's Result also declares.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

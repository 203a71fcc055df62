/*
 * Returns the reply at once, because the messenger runs the handler before send returns. The reply
 * is null when the handler calls neither success nor notImplemented, and NO_HANDLER when no
 * handler is set for the channel.
 */
package app.beauty

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

const val NOT_IMPLEMENTED = "notImplemented"
const val NO_HANDLER = "noHandler"

/** Sends [method] on the plug-in's channel as Dart does and returns the reply. */
fun BinaryMessenger.call(method: String, args: Map<String, Any?>? = null): Any? {
    var reply: Any? = null
    val handled = send("com.bflive.beauty_filter", MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun notImplemented() { reply = NOT_IMPLEMENTED }
    })
    return if (handled) reply else NO_HANDLER
}

package app.beauty

import x9.Messenger
import x9.o_2
import x9.q_2

const val NOT_IMPLEMENTED = "notImplemented"
const val NO_HANDLER = "noHandler"

/** Sends [method] on the plug-in's channel as Dart does and returns the reply. */
fun Messenger.call(method: String, args: Map<String, Any?>? = null): Any? {
    var reply: Any? = null
    val handled = send("com.bflive.beauty_filter", o_2(method, args), object : q_2 {
        override fun success(result: Any?) { reply = result }
        override fun notImplemented() { reply = NOT_IMPLEMENTED }
    })
    return if (handled) reply else NO_HANDLER
}

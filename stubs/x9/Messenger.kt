// Stand-in for the Flutter engine's binary messenger: hands a call sent on a channel's name to the
// handler that channel set, and the reply back to the sender.
package x9

class Messenger {
    private val handlers = HashMap<String, p_2>()

    fun setHandler(name: String, handler: p_2?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** Returns false when no handler answers on [name]. */
    fun send(name: String, call: o_2, reply: q_2): Boolean {
        val handler = handlers[name] ?: return false
        handler.onMethodCall(call, reply)
        return true
    }
}

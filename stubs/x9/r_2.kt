// Stand-in for the Flutter engine's method channel, made from a messenger and a name.
package x9

class r_2(private val messenger: Messenger, private val name: String) {
    /** Sets the channel's handler, or clears it with null. */
    fun b(handler: p_2?) = messenger.setHandler(name, handler)
}

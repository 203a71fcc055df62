// Stand-in for the Flutter engine's method-call handler.
package x9

interface p_2 {
    fun onMethodCall(call: o_2, result: q_2)
}

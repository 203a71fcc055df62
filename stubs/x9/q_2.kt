// Stand-in for the Flutter engine's method-call reply.
package x9

interface q_2 {
    fun success(result: Any?)
    fun notImplemented()
}

// Stand-in for the Flutter engine's plug-in interface, under the name the plug-in imports.
package t9

interface c_2 {
    fun onAttachedToEngine(binding: b_2)
    fun onDetachedFromEngine(binding: b_2)
}

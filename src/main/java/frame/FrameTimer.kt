/*
 * Keeps the nanoTime of the last frame; pacing applies only while enabled and after a first frame.
 */
package frame

// Paces frames: each frame waits out what is left of [frameIntervalUs] µs since the previous one.
class FrameTimer {
	var enabled = false
	var frameIntervalUs = 0L
	private var previous = 0L

	fun awaitFrame() {
		// Converts µs to ns. For example, 33,333 µs with 10 ms already gone leaves 23,333,000 ns,
		// slept as 23 ms plus 333,000 ns.
		val left = frameIntervalUs * 1000 - (System.nanoTime() - previous)
		if (enabled && previous != 0L && left > 0)
			Thread.sleep(left / 1_000_000, (left % 1_000_000).toInt())
		previous = System.nanoTime()
	}
}

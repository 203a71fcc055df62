package frame

// Paces frames: each frame waits out what is left of [thread_runtime] µs since the previous one.
class FrameTimer {
	var enabled = false
	var thread_runtime = 0L
	private var previous = 0L

	fun awaitFrame() {
		val left = thread_runtime * 1000 - (System.nanoTime() - previous)
		if (enabled && previous != 0L && left > 0)
			Thread.sleep(left / 1_000_000, (left % 1_000_000).toInt())
		previous = System.nanoTime()
	}
}

package media.player

import android.os.Handler
import android.os.HandlerThread
import frame.FrameTimer

// SKELETON: to be written for real (issue 5).
class ThreadHolder {
	var thread: HandlerThread? = null
	var handler: Handler? = null
}

abstract class Animator(val player: Player) {
	val thread = ThreadHolder()
	val decodeThread = ThreadHolder()
	var callback: PlayerCallback? = null
	@Volatile var ended = false
	fun timer(): FrameTimer = TODO()
	fun onFailed(code: Int, msg: String): Unit = TODO()
	fun finish(): Unit = TODO()

	companion object {
		fun createThread(holder: ThreadHolder, name: String): Boolean = TODO()
	}
}

class RenderThreadFactory(player: Player) : Animator(player)

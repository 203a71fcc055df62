/*
 * Keeps a play's render and decode HandlerThreads in ThreadHolders, together with the FrameTimer
 * that paces decoding and the callback that hears of failures. createThread starts a thread and
 * fills a holder. finish quits both threads, empties the holders, marks the play ended and clears
 * the player's opening flag.
 */
package media.player

import android.os.Handler
import android.os.HandlerThread
import frame.FrameTimer

class ThreadHolder {
	var thread: HandlerThread? = null
	var handler: Handler? = null
}

// Holds a play's render and decode threads; [ended] is false while playing.
abstract class Animator(val player: Player) {
	val thread = ThreadHolder()
	val decodeThread = ThreadHolder()
	var callback: PlayerCallback? = null
	@Volatile var ended = false
	private val frameTimer = ObjectFactory.frameTimerFactory() as FrameTimer

	fun timer(): FrameTimer = frameTimer

	fun onFailed(code: Int, msg: String) {
		callback?.onFailed(code, msg)
	}

	// Quits both threads and clears the holders, so a later play can make them again.
	fun finish() {
		for (holder in listOf(thread, decodeThread)) {
			holder.thread?.quit()
			holder.thread = null
			holder.handler = null
		}
		ended = true
		player.opening = false
	}

	companion object {
		/**
		 * Returns false, leaving the holder untouched, when the thread cannot start because memory
		 * ran out.
		 */
		fun createThread(holder: ThreadHolder, name: String): Boolean {
			val thread = HandlerThread(name)
			try {
				thread.start()
			} catch (e: OutOfMemoryError) {
				return false
			}
			holder.thread = thread
			holder.handler = Handler(thread.looper ?: return false)
			return true
		}
	}
}

class RenderThreadFactory(player: Player) : Animator(player)

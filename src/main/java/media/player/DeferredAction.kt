/*
 * Runs one of several small deferred tasks behind a single () -> Any. [kind] picks the branch and
 * fixes the types that target and arg are cast to, so a mismatch throws ClassCastException. Any
 * kind outside 0 to 4 falls through to removing a tracker listener.
 */
package media.player

import android.content.Context
import android.view.View
import control.TrackerController
import control.TrackerListener
import events.Event
import events.EventSource
import keys.LookupKey
import receivers.EventReceiver
import source.FileContainer
import storage.dataFile
import timing.TimedState

// Several small deferred actions sharing one class; [kind] selects the one that runs.
internal class DeferredAction(
	private val kind: Int,
	private val target: Any,
	private val arg: Any,
	) : () -> Any {
	override fun invoke(): Any {
		return when (kind) {
			KIND_PREFS ->
				(target as Context).getSharedPreferences(
					arg as String,
					Context.MODE_PRIVATE
				)

			KIND_DATA_STORE -> (target as Context)
				.dataFile((arg as PreferencesStore).name + ".preferences_pb")

			KIND_ON_NEXT -> {
				((target as EventSource).receiver as EventReceiver).onNext(arg as Event)
				Unit
			}

			KIND_LOOKAHEAD -> {
				val state = target as TimedState
				val cursor = state.clock.lookup.find(arg as LookupKey) as Number
				// True only when the looked-up cursor lies strictly more than 100 past now: with
				// now at 1000, a cursor of 1101 gives true and 1100 gives false.
				cursor.toLong() > state.clock.now() + 100L
			}

			KIND_PLAY -> {
				val ctrl = target as PlayerView
				val container = arg as FileContainer
				// Start only when visible and neither starting nor already running.
				if (ctrl.visibility == View.VISIBLE &&
					!ctrl.player.opening &&
					ctrl.player.animator?.ended != false
				) {
					ctrl.container = container
					ctrl.player.apply {
						// Set before any threads are made, so a second call during startup fails
						// the opening check above.
						opening = true
						if (animator == null) {
							animator = RenderThreadFactory(this).also { thread ->
								thread.callback = callback
								val maxFps = fps
								val timer = thread.timer()
								if (maxFps > 0) {
									// For an fps of 30 this is 33333 microseconds; a non-positive
									// fps keeps the timer's own interval.
									timer.frameIntervalUs = 1_000_000L / maxFps
								}
							}
						}
						if (decoder == null) {
							decoder = DecodeThreadFactory(this).also {
								it.callback = callback
							}
						}
						val current = animator
						// The && short-circuits, so the decode thread is created only after the
						// render thread succeeds.
						when (
							current == null || Animator.createThread(
								current.thread,
								"anim_render_thread"
							) && Animator.createThread(current.decodeThread, "anim_decode_thread")
						) {
							false -> {
								// Cleared so that a later call passes the opening check and can
								// try to start again.
								opening = false
								animator?.onFailed(10003, "0x3 thread create fail")
								animator?.finish()
							}

							true -> {
								animator?.thread?.handler?.post(
									OpenTask(
										this,
										container,
										1
									)
								)
							}
						}
					}
				}
				Unit
			}

			else -> {
				val controller = target as TrackerController
				val callback = arg as TrackerListener
				val tracker = controller.tracker
				// Removal and the emptiness check share the lock, so tracking stops only when this
				// call removed the last listener. Removing an absent listener changes nothing.
				synchronized(tracker.lock) {
					if (tracker.listeners.remove(callback) && tracker.listeners.isEmpty())
						tracker.stopTracking()
				}
				Unit
			}
		}
	}

	companion object {
		private const val KIND_LOOKAHEAD      = 4
		private const val KIND_ON_NEXT        = 3
		private const val KIND_DATA_STORE     = 2
		private const val KIND_PREFS          = 1
		private const val KIND_PLAY           = 0
	}
}

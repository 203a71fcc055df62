/*
 * track adds the listener to the tracker's list while holding the tracker's lock, and returns a
 * DeferredAction built from this controller and the listener.
 */
package control

import media.player.DeferredAction

class TrackerController(val tracker: Tracker) {
	// Adds [listener]; the returned action removes it again and stops tracking when none is left.
	fun track(listener: TrackerListener): () -> Any {
		synchronized(tracker.lock) {
			tracker.listeners.add(listener)
		}
		return DeferredAction(5, this, listener)
	}

	abstract class Tracker {
		val lock = Any()
		val listeners = ArrayList<TrackerListener>()
		abstract fun stopTracking()
	}
}

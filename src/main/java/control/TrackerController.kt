package control

// SKELETON (issue 6).
class TrackerController(val tracker: Tracker) {
	abstract class Tracker {
		val lock = Any()
		val listeners = ArrayList<TrackerListener>()
		abstract fun stopTracking()
	}
}

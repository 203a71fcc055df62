package timing

import lookup.ValueLookup

// SKELETON (issue 6).
class TimedState(val clock: Clock) {
	class Clock(val lookup: ValueLookup) {
		fun now(): Long = TODO()
	}
}

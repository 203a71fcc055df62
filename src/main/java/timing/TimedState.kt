/*
 * isAhead invokes a DeferredAction and casts its result to Boolean. Clock pairs a ValueLookup with
 * uptime milliseconds, which stop during deep sleep.
 */
package timing

import android.os.SystemClock
import keys.LookupKey
import lookup.ValueLookup
import media.player.DeferredAction

class TimedState(val clock: Clock) {
	// Whether the cursor looked up for [key] lies more than 100 ms beyond the clock's now.
	fun isAhead(key: LookupKey) = DeferredAction(4, this, key)() as Boolean

	class Clock(val lookup: ValueLookup) {
		fun now() = SystemClock.uptimeMillis()
	}
}

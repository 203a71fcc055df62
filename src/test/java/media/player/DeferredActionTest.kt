/*
 * Checks small helpers one at a time against Robolectric's application context. These are where
 * PreferencesStore keeps its data, whether EventSource hands an emitted event to its receiver, the
 * boundary of TimedState's lookahead, and TrackerController stopping only once its last listener
 * is removed.
 */
package media.player

import android.content.Context
import android.os.SystemClock
import control.TrackerController
import control.TrackerListener
import events.Event
import events.EventSource
import keys.LookupKey
import lookup.ValueLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import receivers.EventReceiver
import timing.TimedState
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeferredActionTest {
	private val context = RuntimeEnvironment.getApplication()

	@Test
	fun preferencesAreThePrivateSharedPreferencesOfTheName() {
		// commit writes at once, so the read through the context below sees the value.
		PreferencesStore("settings").sharedPreferences(context).edit().putInt("volume", 7).commit()
		assertEquals(7, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("volume", 0))
	}

	@Test
	fun dataFileLiesUnderFilesDatastore() {
		// The name gains a .preferences_pb suffix and sits in a datastore folder under filesDir.
		assertEquals(File(context.filesDir, "datastore/settings.preferences_pb"), PreferencesStore("settings").file(context))
	}

	@Test
	fun eventReachesTheReceiver() {
		val received = ArrayList<Event>()
		val event = Event()
		EventSource(object : EventReceiver {
			override fun onNext(event: Event) {
				received.add(event)
			}
		}).emit(event)
		assertEquals(listOf(event), received)
	}

	@Test
	fun lookaheadIsTrueOnlyMoreThan100BeyondNow() {
		val near = LookupKey()
		val far = LookupKey()
		// Both keys are measured from this one reading, which Robolectric's clock keeps until it
		// is advanced. Exactly 100 ahead counts as not ahead, and 101 counts as ahead.
		val now = SystemClock.uptimeMillis()
		val state = TimedState(TimedState.Clock(ValueLookup(mapOf(near to now + 100, far to now + 101))))
		assertFalse(state.isAhead(near))
		assertTrue(state.isAhead(far))
	}

	@Test
	fun trackingStopsOnlyWhenTheLastListenerGoes() {
		var stops = 0
		val controller = TrackerController(object : TrackerController.Tracker() {
			override fun stopTracking() {
				stops++
			}
		})
		val first = object : TrackerListener {}
		val second = object : TrackerListener {}
		// track returns a function that removes that listener.
		val stopFirst = controller.track(first)
		val stopSecond = controller.track(second)
		stopFirst()
		assertEquals(0, stops)
		stopSecond()
		assertEquals(1, stops)
		// Calling the same remover again does not stop tracking a second time.
		stopSecond()
		assertEquals(1, stops)
	}
}

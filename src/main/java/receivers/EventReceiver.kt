package receivers

import events.Event

// SKELETON (issue 6).
interface EventReceiver {
	fun onNext(event: Event)
}

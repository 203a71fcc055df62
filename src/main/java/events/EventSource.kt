/*
 * emit builds a DeferredAction from this source and the event and invokes it at once; receiver may
 * be swapped or null.
 */
package events

import media.player.DeferredAction
import receivers.EventReceiver

class EventSource(var receiver: EventReceiver?) {
	// Hands [event] to the receiver.
	fun emit(event: Event) {
		DeferredAction(3, this, event)()
	}
}

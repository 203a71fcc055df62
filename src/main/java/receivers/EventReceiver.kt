/*
 * Callback interface that takes each Event passed on to it.
 */
package receivers

import events.Event

interface EventReceiver {
	fun onNext(event: Event)
}

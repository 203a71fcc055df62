package events

import receivers.EventReceiver

// SKELETON (issue 6).
class EventSource(var receiver: EventReceiver?)

package events

// SKELETON (issue 6).
open class Event

/*
 * Open base type with no members, for what EventSource.emit passes on.
 */
package events

open class Event

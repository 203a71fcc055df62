package lookup

import keys.LookupKey

// SKELETON (issue 6).
class ValueLookup {
	fun find(key: LookupKey): Any? = TODO()
}

/*
 * find returns null for a key not in the map, and keys match by their equals.
 */
package lookup

import keys.LookupKey

// The number given for each key.
class ValueLookup(private val values: Map<LookupKey, Number>) {
	fun find(key: LookupKey) = values[key]
}

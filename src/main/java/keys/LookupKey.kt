/*
 * Key type with no state, used for ValueLookup; keys compare by identity.
 */
package keys

class LookupKey

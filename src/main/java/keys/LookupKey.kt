package keys

// SKELETON (issue 6).
class LookupKey

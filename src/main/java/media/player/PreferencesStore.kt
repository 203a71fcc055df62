package media.player

// SKELETON (issue 6).
class PreferencesStore(val name: String)

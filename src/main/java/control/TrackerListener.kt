package control

// SKELETON (issue 6).
interface TrackerListener

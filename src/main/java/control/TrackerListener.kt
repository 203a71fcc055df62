/*
 * Marker type with no members, registered through TrackerController.track.
 */
package control

interface TrackerListener

package media.player

// SKELETON: to be written for real (issue 5).
class DecodeThreadFactory(val player: Player) {
	var callback: PlayerCallback? = null
}

package media.player

// SKELETON: to be written for real (issue 5).
class Player(val view: PlayerView) {
	var opening = false
	var animator: Animator? = null
	var decoder: DecodeThreadFactory? = null
	var callback: PlayerCallback? = null
	var fps = 0
}

interface PlayerCallback

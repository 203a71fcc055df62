/*
 * State of one play, read and written by OpenTask, Animator and DecodeThreadFactory; opening is
 * volatile because play threads clear it.
 */
package media.player

// A PlayerView's player; [fps] 0 plays without pacing.
class Player(val view: PlayerView) {
	@Volatile var opening = false
	var animator: Animator? = null
	var decoder: DecodeThreadFactory? = null
	var callback: PlayerCallback? = null
	var fps = 0
}

// What the caller hears of a play, on the player's threads.
interface PlayerCallback {
	fun onFailed(code: Int, message: String)
	fun onFrame(index: Int)
	fun onComplete()
}

package media.player

import source.FileContainer

// SKELETON: to be written for real (issue 5).
class OpenTask(val player: Player, val container: FileContainer, val playCount: Int) : Runnable {
	override fun run(): Unit = TODO()
}

package media.player

import android.content.Context
import android.view.TextureView
import source.FileContainer

// SKELETON: to be written for real (issue 5).
class PlayerView(context: Context) : TextureView(context) {
	val player = Player(this)
	var container: FileContainer? = null
}

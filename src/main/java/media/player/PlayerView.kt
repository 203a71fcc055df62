/*
 * startPlay wraps the container in a DeferredAction and posts its invocation to the Handler that
 * ObjectFactory supplies, so it runs on that handler's thread.
 */
package media.player

import android.content.Context
import android.os.Handler
import android.view.TextureView
import source.FileContainer

// Shows the animation; frames go to a Surface on its SurfaceTexture when it has one.
class PlayerView(context: Context) : TextureView(context) {
	val player = Player(this)
	var container: FileContainer? = null

	fun startPlay(container: FileContainer) {
		val action = DeferredAction(0, this, container)
		(ObjectFactory.handlerFactory() as Handler).post { action() }
	}
}

/*
 * Builds a new object on each call, chosen by [kind]: a main-looper Handler, an enabled
 * FrameTimer, or a MediaCodec.BufferInfo, which is also the fallback for any other kind. Each of
 * the three shared factories in the companion fixes one kind.
 */
package media.player

import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import frame.FrameTimer

// Creates a fresh object of the type chosen by [kind] on every call.
internal class ObjectFactory(
	private val kind: Int,
	) : () -> Any {
	override fun invoke(): Any = when (kind) {
		KIND_HANDLER  -> Handler(Looper.getMainLooper())
		KIND_FRAME_TIMER -> FrameTimer().also { it.enabled = true }
		else          -> MediaCodec.BufferInfo()
	}

	companion object {
		private const val KIND_HANDLER = 0
		private const val KIND_FRAME_TIMER = 1
		val handlerFactory: () -> Any = ObjectFactory(KIND_HANDLER)
		val frameTimerFactory: () -> Any = ObjectFactory(KIND_FRAME_TIMER)
		val bufferInfoFactory: () -> Any = ObjectFactory(KIND_BUFF)
		private const val KIND_BUFF    = 2
	}


}

/*
 * decode configures a MediaCodec from the track format, rendering into a Surface over the player's
 * TextureView when one exists, and plays the track playCount times in a row. Each pass feeds
 * samples until end of stream while draining output, and the callback hears each shown frame. Any
 * exception reports 10005 and finishes the animator; a normal end finishes it and calls
 * onComplete.
 */
package media.player

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface

// Decodes the opened track on the decode thread, paced by the animator's FrameTimer.
class DecodeThreadFactory(val player: Player) {
	var callback: PlayerCallback? = null
	private val info = ObjectFactory.bufferInfoFactory() as MediaCodec.BufferInfo

	fun decode(extractor: MediaExtractor, format: MediaFormat, playCount: Int) {
		val animator = player.animator ?: return
		val surface = player.view.surfaceTexture?.let { Surface(it) }
		var codec: MediaCodec? = null
		try {
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
			codec.configure(format, surface, null, 0)
			codec.start()
			// playCount 0 decodes nothing but still reports completion. Each later pass rewinds to
			// the first sync frame and flushes the codec to drop buffers left over from the
			// previous pass.
			repeat(playCount) { pass ->
				if (pass > 0) {
					extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
					codec.flush()
				}
				playOnce(codec, extractor, animator)
			}
		} catch (e: Exception) {
			animator.onFailed(10005, "0x5 decode fail: $e")
			animator.finish()
			return
		} finally {
			codec?.release()
			surface?.release()
			extractor.release()
		}
		animator.finish()
		callback?.onComplete()
	}

	private fun playOnce(codec: MediaCodec, extractor: MediaExtractor, animator: Animator) {
		var frame = 0
		var inputDone = false
		while (true) {
			if (!inputDone) {
				val index = codec.dequeueInputBuffer(TIMEOUT_US)
				if (index >= 0) {
					val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
					inputDone = size < 0
					if (inputDone) {
						codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
					} else {
						codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
						extractor.advance()
					}
				}
			}
			val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
			// A negative index, such as a timeout or a format change, just loops back to feeding
			// input.
			if (index < 0) continue
			// An empty buffer, for example one carrying only the end-of-stream flag, is not paced,
			// not rendered and not counted.
			val shown = info.size > 0
			if (shown) animator.timer().awaitFrame()
			codec.releaseOutputBuffer(index, shown)
			if (shown) callback?.onFrame(frame++)
			if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
		}
	}

	companion object {
		private const val TIMEOUT_US = 10_000L
	}
}

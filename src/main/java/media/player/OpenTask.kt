/*
 * run sets up a MediaExtractor on the container path and picks the first track whose MIME type
 * starts with video/. If opening fails or no video track exists, it releases the extractor,
 * reports 10004 and finishes the animator. Otherwise it selects the track, marks the play as
 * running and no longer opening, and posts decoding to the decode thread's handler.
 */
package media.player

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import source.FileContainer

// Opens the container's video track on the render thread and hands it to the decode thread.
class OpenTask(val player: Player, val container: FileContainer, val playCount: Int) : Runnable {
	override fun run() {
		val animator = player.animator ?: return
		val extractor = MediaExtractor()
		val track = try {
			extractor.setDataSource(container.path)
			(0 until extractor.trackCount).firstOrNull {
				extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
			}
		} catch (e: IOException) {
			null
		}
		if (track == null) {
			extractor.release()
			animator.onFailed(10004, "0x4 open fail")
			animator.finish()
			return
		}
		extractor.selectTrack(track)
		animator.ended = false
		player.opening = false
		val format = extractor.getTrackFormat(track)
		animator.decodeThread.handler?.post { player.decoder?.decode(extractor, format, playCount) }
	}
}

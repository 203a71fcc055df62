/*
 * Builds and shows an activity that holds the view, and registers a three-sample 64x64 AVC track
 * under the path it then plays. It sets 30 fps and a printing callback, and blocks until the
 * callback reports completion or failure.
 */
package media.player

import android.app.Activity
import android.media.MediaFormat
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import source.FileContainer

// Plays a small file in a PlayerView and prints what the callback hears.
// Robolectric's media shadows stand in for the device's decoder: the extractor serves the track
// registered here (it reads no file), and the default shadow decoder passes each 512-byte sample through.
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
	@Test
	fun play() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val view = PlayerView(activity)
		activity.setContentView(view)
		val format = MediaFormat.createVideoFormat("video/avc", 64, 64)
		// The extractor serves this track only for this path, so it must match the path passed to
		// FileContainer.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/intro.mp4"), format, ByteArray(3 * 512))

		val done = CountDownLatch(1)
		// fps is set before startPlay, so the render timer uses it.
		view.player.fps = 30
		view.player.callback = object : PlayerCallback {
			override fun onFailed(code: Int, message: String) { println("failed $code $message"); done.countDown() }
			override fun onFrame(index: Int) { println("frame $index") }
			override fun onComplete() { println("complete"); done.countDown() }
		}
		view.startPlay(FileContainer("/sdcard/intro.mp4"))
		// Runs the work startPlay posted to the paused main looper.
		shadowOf(Looper.getMainLooper()).idle()
		// The await result is ignored, so after 20 seconds the example ends without failing.
		done.await(20, TimeUnit.SECONDS)
	}
}

/*
 * Plays registered tracks through a PlayerView and compares the callback's events in order. play
 * starts a file, takes the render thread and collects events until the first one that is not a
 * frame. It then joins that thread, so each test can start another play on the same view. The
 * tests cover normal playback, calls that must start nothing, files that fail, and the object
 * factories.
 */
package media.player

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.View
import frame.FrameTimer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import source.FileContainer

// Registers a file whose one track of [mime] holds [frames] samples, one per 512-byte buffer of the shadow's decoder.
private fun addFile(path: String, mime: String, frames: Int) {
	val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
	// Three frames, for example, take 3 * 512 = 1536 bytes.
	ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(frames * 512))
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
	/**
	 * The queue is a blocking one because the callbacks arrive on the render thread while the test
	 * thread polls.
	 */
	private val events = LinkedBlockingQueue<String>()
	private val view = PlayerView(RuntimeEnvironment.getApplication()).apply {
		player.callback = object : PlayerCallback {
			override fun onFailed(code: Int, message: String) { events.add("failed $code") }
			override fun onFrame(index: Int) { events.add("frame $index") }
			override fun onComplete() { events.add("complete") }
		}
	}

	// Plays [path] and returns what the callback heard, up to completion or failure, once the render thread has ended.
	private fun play(path: String): List<String> {
		view.startPlay(FileContainer(path))
		shadowOf(Looper.getMainLooper()).idle()
		// The thread is taken before waiting, so it can be joined once its events are in.
		val render = view.player.animator?.thread?.thread
		val heard = mutableListOf<String>()
		// Keeps polling while the last event is a frame. "complete", "failed …", or "timeout"
		// after 20 quiet seconds ends the loop.
		do heard += events.poll(20, TimeUnit.SECONDS) ?: "timeout" while (heard.last().startsWith("frame"))
		render?.join(20_000)
		return heard
	}

	@Test
	fun playsEachFrameToCompletionAndAgain() {
		addFile("/clip.mp4", "video/avc", 3)
		view.player.fps = 50
		val frames = listOf("frame 0", "frame 1", "frame 2", "complete")
		assertEquals(frames, play("/clip.mp4"))
		// 50 fps gives 1,000,000 / 50 = 20,000 microseconds per frame.
		assertEquals(20_000L, view.player.animator!!.timer().frameIntervalUs)
		// A second play on the same view must give the same events again.
		assertEquals(frames, play("/clip.mp4"))
	}

	@Test
	fun invisibleOpeningOrRunningStartsNothing() {
		// Each startPlay here must be skipped: first the view is invisible, then opening is true,
		// then a render thread has not ended.
		view.visibility = View.INVISIBLE
		view.startPlay(FileContainer("/clip.mp4"))
		shadowOf(Looper.getMainLooper()).idle()
		view.visibility = View.VISIBLE
		view.player.opening = true
		view.startPlay(FileContainer("/clip.mp4"))
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(view.container)
		assertNull(view.player.animator)
		view.player.opening = false
		// ended = false makes the player count as already running.
		view.player.animator = RenderThreadFactory(view.player).also { it.ended = false }
		view.startPlay(FileContainer("/clip.mp4"))
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(view.container)
		assertNull(view.player.animator!!.thread.thread)
	}

	@Test
	fun missingOrTracklessFileFailsAndStaysPlayable() {
		addFile("/sound.m4a", "audio/mp4a-latm", 2)
		addFile("/clip.mp4", "video/avc", 1)
		// A missing file and a file with only an audio track both fail with 10004.
		assertEquals(listOf("failed 10004"), play("/missing.mp4"))
		assertEquals(listOf("failed 10004"), play("/sound.m4a"))
		// After the two failures, the same view still plays a video track.
		assertEquals(listOf("frame 0", "complete"), play("/clip.mp4"))
	}

	@Test
	fun factoriesMakeNewObjects() {
		// Each factory call must return a new object, and the handler must run on the main looper.
		val handler = ObjectFactory.handlerFactory() as Handler
		assertEquals(Looper.getMainLooper(), handler.looper)
		assertNotSame(handler, ObjectFactory.handlerFactory())
		val timer = ObjectFactory.frameTimerFactory() as FrameTimer
		assertTrue(timer.enabled)
		assertNotSame(timer, ObjectFactory.frameTimerFactory())
		val info = ObjectFactory.bufferInfoFactory() as MediaCodec.BufferInfo
		assertNotSame(info, ObjectFactory.bufferInfoFactory())
	}
}

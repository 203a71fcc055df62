/*
 * Robolectric tests of the plug-in's attachProcessor and attachProcessorByTrackId channel methods.
 * attachPlugin builds a BeautyFilterPlugin on a BinaryMessenger and gives it a FlutterEngine that
 * holds the flutter_webrtc plug-in. addTrack registers a local camera track on a fresh
 * VideoSource. messenger.call sends a method and returns its reply, which the tests compare with
 * the source or processor each track ends up wired to.
 */
package app.beauty

import android.content.Intent
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.LocalVideoTrack
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.VideoSource

/** Attaches a plug-in on [messenger] as the host does, with an engine that holds [webrtc]. */
fun attachPlugin(messenger: BinaryMessenger, webrtc: FlutterWebRTCPlugin) = BeautyFilterPlugin().apply {
    onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    // flutterEngine is a settable property, which lets a test remove it later.
    flutterEngine = FlutterEngine().apply { plugins.add(webrtc) }
}

@RunWith(RobolectricTestRunner::class)
class AttachProcessorTest {
    private val messenger = BinaryMessenger()
    private val webrtc = FlutterWebRTCPlugin()
    private val plugin = attachPlugin(messenger, webrtc)

    private fun addTrack(id: String) = VideoSource(1L).also {
        webrtc.addLocalCameraTrack(id, it, ScreenCapturerAndroid(Intent(), null))
    }

    @Test
    fun attachProcessorGivesTheProcessorTheSourceSink() {
        val source = addTrack("camera")
        assertEquals(true, messenger.call("attachProcessor"))
        val sink = BeautyFilterPlugin.processor!!.sink!!
        // The sink's only declared field must be the very source that was added, so the processor
        // feeds that VideoSource.
        assertSame(source, sink.javaClass.declaredFields.single().apply { isAccessible = true }.get(sink))
    }

    @Test
    fun attachProcessorRepliesFalseWithoutTrackWithSinkProcessorOrEngine() {
        // The source takes its sink back from the track.
        addTrack("front").setVideoProcessor(null)
        // The only track's source has no sink to take, so the reply is false.
        assertEquals(false, messenger.call("attachProcessor"))
        addTrack("back")
        val processor = BeautyFilterPlugin.processor
        // processor is static on BeautyFilterPlugin, so it is put back right after this for the
        // other tests.
        BeautyFilterPlugin.processor = null
        assertEquals(false, messenger.call("attachProcessor"))
        BeautyFilterPlugin.processor = processor
        // Third case: a track and a processor are present, but there is no engine.
        plugin.flutterEngine = null
        assertEquals(false, messenger.call("attachProcessor"))
    }

    @Test
    fun attachProcessorByTrackIdSetsOnlyThatTracksSource() {
        val front = addTrack("front")
        val back = addTrack("back")
        // Replies null rather than true or false.
        assertNull(messenger.call("attachProcessorByTrackId", mapOf("trackId" to "back")))
        assertSame(BeautyFilterPlugin.processor, ReflectionHelpers.getField(back, "videoProcessor"))
        // front keeps its LocalVideoTrack as processor; only the named track's source is rewired.
        assertTrue(ReflectionHelpers.getField<Any>(front, "videoProcessor") is LocalVideoTrack)
    }
}

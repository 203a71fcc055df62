/*
 * Sets up flutter_webrtc with a camera track and attaches BeautyFilterPlugin, then prints every
 * channel reply. It hands the processor a few texture frames and prints each frame delivered,
 * through a sink that replaces any set earlier. The output shows whether a frame came out filtered
 * as RGB or as the original OES camera texture. Detaching at the end and calling setEnabled again
 * shows how the channel answers once the plug-in is gone.
 */
package app.beauty

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import camera.RecordingCaptureSession
import camera.startCamera
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.YuvConverter

/**
 * The host's part, as a Flutter app with flutter_webrtc does it: attaches the plug-in, sends every
 * channel method and hands a few camera texture frames to the processor. Run it with
 * `mvn -q test -Dtest=BeautyFilterExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCaptureSession::class], instrumentedPackages = ["org.webrtc.Histogram"])
class BeautyFilterExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val webrtc = FlutterWebRTCPlugin()
        // startCamera gives a helper and a capturer, and both are disposed at the end.
        val (helper, capturer) = startCamera(context)
        // "camera" is the track id that the trackId arguments below name.
        webrtc.addLocalCameraTrack("camera", VideoSource(1L), capturer)
        val engine = FlutterEngine().apply { plugins.add(webrtc) }
        val messenger = BinaryMessenger()
        val binding = FlutterPluginBinding(context, messenger)
        val plugin = BeautyFilterPlugin()
        plugin.onAttachedToEngine(binding)
        // The engine is set after attaching, in the same order attachPlugin in AttachProcessorTest
        // uses.
        plugin.flutterEngine = engine

        val lut = File(context.cacheDir, "lut.png")
        // A blank 512x512 PNG, which is the size reloadLut uploads.
        lut.outputStream().use { Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Sent in order, so the setters and the LUT are in place before the frames below are
        // processed.
        for ((method, args) in listOf(
            "setBeautyParams" to mapOf("smoothness" to 0.5, "brightness" to 0.1, "redness" to 0.2),
            "setBeautyExtras" to mapOf("whiten" to 0.3, "vibrance" to 0.2, "temp" to 0.1, "tint" to 0.0,
                "sharpen" to 0.4, "temporal" to 0.2, "lutIntensity" to 0.8),
            "setLut" to mapOf("lutName" to lut.path),
            "attachProcessor" to null,
            "attachProcessorByTrackId" to mapOf("trackId" to "camera"),
            "setMinFps" to mapOf("trackId" to "camera", "minFps" to 24),
            "setEnabled" to mapOf("enabled" to true),
            "getVersion" to null,
        )) {
            // Prints each method, its arguments and the reply.
            println("$method $args -> ${messenger.call(method, args)}")
        }

        // A printing sink in place of WebRTC's native one.
        val processor = BeautyFilterPlugin.processor!!
        processor.setSink { frame ->
            val buffer = frame.buffer
            // Texture buffers print their type, OES or RGB, and other buffers print their class
            // name.
            val type = (buffer as? VideoFrame.TextureBuffer)?.type ?: buffer.javaClass.simpleName
            println("delivered ${buffer.width}x${buffer.height} $type texture ${(buffer as? VideoFrame.TextureBuffer)?.textureId}")
        }
        fun cameraFrame(width: Int, height: Int): VideoFrame {
            println("camera frame ${width}x$height")
            // An OES buffer on texture 7 with an identity matrix, timestamped now.
            return VideoFrame(TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.OES, 7,
                Matrix(), Handler(context.mainLooper), YuvConverter(), null), 0, System.nanoTime())
        }
        // Two odd 641x481 frames and then a new size. BeautyProcessorTest expects 640x480 RGB
        // output for the odd size and a fresh setup on the size change.
        for ((width, height) in listOf(641 to 481, 641 to 481, 1280 to 720)) {
            processor.onFrameCaptured(cameraFrame(width, height))
        }
        // While disabled, the next frame should print as the OES camera texture.
        println("setEnabled {enabled=false} -> ${messenger.call("setEnabled", mapOf("enabled" to false))}")
        processor.onFrameCaptured(cameraFrame(640, 480))

        plugin.onDetachedFromEngine(binding)
        // After detaching, BeautyProcessorTest expects the NO_HANDLER reply here.
        println("after detach: setEnabled -> ${messenger.call("setEnabled")}")
        capturer.dispose()
        helper.dispose()
    }
}

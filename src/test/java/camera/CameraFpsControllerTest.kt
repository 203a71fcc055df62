/*
 * Tests the plug-in's setMinFps channel method against a real Camera2Capturer that runs on
 * Robolectric's camera shadows. startCamera registers camera "0" with a fixed list of target fps
 * ranges and one 640x480 output, then waits until the capture session is open.
 * RecordingCaptureSession keeps every repeating request in a static field, and the tests read the
 * fps range back from it. Each test opens a camera first, registers it as local track "camera" and
 * sends calls through the messenger the plug-in is attached to. It disposes the camera afterwards.
 */
package camera

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.util.Range
import android.util.Size
import app.beauty.attachPlugin
import app.beauty.call
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.webrtc.Camera2Capturer
import org.webrtc.CapturerObserver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSource

/** Robolectric's capture session, keeping the last repeating request it was given. */
@Implements(CameraCaptureSessionImpl::class)
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    /**
     * Records the request and returns a fixed sequence id of 1, without calling the base shadow's
     * method.
     */
    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?
    ): Int {
        lastRequest = request
        return 1
    }

    companion object {
        /**
         * This is static, so it keeps the last request from any session, including one from an
         * earlier test, until a new request arrives.
         */
        var lastRequest: CaptureRequest? = null
    }
}

/**
 * Opens camera "0" of Robolectric's camera shadows, which stand in for the device, with a real
 * Camera2Capturer whose session is open when this returns. Needs the config below.
 */
fun startCamera(context: Context): Pair<SurfaceTextureHelper, Camera2Capturer> {
    // These characteristics are the only camera the capturer can find: the fps ranges the plug-in
    // chooses from and a single output size.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            arrayOf(Range(15, 30), Range(20, 60), Range(24, 24), Range(24, 30), Range(30, 30))
        )
        // What Camera2Session reads as it opens the camera.
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, 1)
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(3))
        set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build()
        )
    }
    // Registering under id "0" lets Camera2Capturer(context, "0", ...) below open this camera.
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    // The helper owns the thread the capturer runs on, and its handler is used below to wait on
    // that thread.
    val helper = SurfaceTextureHelper.create("camera", null)
    val capturer = Camera2Capturer(context, "0", null)
    val started = CountDownLatch(1)
    // onCapturerStarted releases the latch, so startCamera returns only once the capturer has
    // reported its start.
    capturer.initialize(helper, context, object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = started.countDown()
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) {}
    })
    // Asks for the one registered output size at 30 fps, the format maximum the tests' expected
    // ranges rest on.
    capturer.startCapture(640, 480, 30)
    // Fails the test if the start is not reported within 5 seconds.
    assertTrue(started.await(5, TimeUnit.SECONDS))
    // Lets the camera thread finish making the session current.
    ThreadUtils.invokeAtFrontUninterruptibly(helper.handler) {}
    return helper to capturer
}

// org.webrtc's Histogram, which Camera2Session loads, is native; instrumenting it turns it into no-ops.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCaptureSession::class], instrumentedPackages = ["org.webrtc.Histogram"])
class CameraFpsControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val webrtc = FlutterWebRTCPlugin()
    /**
     * attachPlugin returns the plug-in, and a test clears its flutterEngine to check the reply
     * that follows.
     */
    private val plugin = attachPlugin(messenger, webrtc)
    private lateinit var camera: Pair<SurfaceTextureHelper, Camera2Capturer>

    @Before
    fun openCamera() {
        camera = startCamera(context)
        // Registers the started capturer as track "camera", which is the id setMinFps is given.
        webrtc.addLocalCameraTrack("camera", VideoSource(1L), camera.second)
    }

    @After
    fun stopCamera() {
        // The capturer is disposed before the helper whose thread it uses.
        camera.second.dispose()
        camera.first.dispose()
    }

    /**
     * trackId may be null, and it is then sent in the arguments as a null value.
     */
    private fun setMinFps(trackId: String?, minFps: Int) =
        messenger.call("setMinFps", mapOf("trackId" to trackId, "minFps" to minFps))

    /**
     * Throws if no repeating request has been recorded yet.
     */
    private fun requestedRange() = RecordingCaptureSession.lastRequest!!.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)

    @Test
    fun setMinFpsRequestsTheChosenRangeOrTheFallback() {
        // The format runs at most 30 fps: the lowest lower bound from 20, then the highest upper.
        assertEquals(true, setMinFps("camera", 20))
        // Worked through: (15,30) starts below 20 and (20,60) goes above 30, leaving (24,24),
        // (24,30) and (30,30). The lowest lower bound is 24, and the higher upper bound for it is
        // 30.
        assertEquals(Range(24, 30), requestedRange())
        // No range starts at 40 or more: the plug-in falls back to the format's maximum.
        assertEquals(true, setMinFps("camera", 40))
        // The largest lower bound listed is 30, below 40, so the expected range is 30 to 30.
        assertEquals(Range(30, 30), requestedRange())
    }

    @Test
    fun setMinFpsRepliesFalseWithoutTrackIdCapturerCamera2CapturerOrEngine() {
        // A registered track whose capturer is not a Camera2Capturer.
        webrtc.addLocalCameraTrack("screen", VideoSource(1L), ScreenCapturerAndroid(Intent(), null))
        // The four false replies cover a null id, an unknown id, a non-camera capturer, and a
        // valid camera once the engine is cleared.
        assertEquals(false, setMinFps(null, 20))
        assertEquals(false, setMinFps("unknown", 20))
        assertEquals(false, setMinFps("screen", 20))
        // With the engine cleared, even the working "camera" track is expected to give false.
        plugin.flutterEngine = null
        assertEquals(false, setMinFps("camera", 20))
    }
}

package camera

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.util.Range
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.webrtc.VideoCapturer

// SKELETON: to be written for real (issue 4).
object CameraFpsController {
    fun findCapturer(plugin: FlutterWebRTCPlugin, trackId: String): VideoCapturer? = TODO()
    fun readField(cls: Class<*>?, obj: Any, name: String): Any? = TODO()
    fun formatMaxFps(fpsUnitFactor: Int, captureFormat: Any): Int = TODO()
    fun chooseFpsRange(manager: CameraManager?, device: CameraDevice, minFps: Int, formatMaxFps: Int): Range<Int>? = TODO()
}

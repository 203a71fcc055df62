/*
 * Uses reflection on flutter_webrtc's plug-in to find a track's VideoCapturer, and picks a Camera2
 * AE target fps range for a capture format. findCapturer follows the chain plugin, method-call
 * handler, getUserMedia implementation, capturer map. It gives null at the first missing link and
 * uses readField for each step. formatMaxFps sets the upper bound from an org.webrtc capture
 * format, and chooseFpsRange filters the camera's ranges by that bound and by the requested
 * minimum.
 */
package camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.util.Range
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.VideoCapturer

/** Reads flutter_webrtc's and org.webrtc's camera internals for the plug-in's setMinFps. */
object CameraFpsController {
    /** The capturer flutter_webrtc keeps for [trackId], or null when any step is missing. */
    fun findCapturer(plugin: FlutterWebRTCPlugin, trackId: String): VideoCapturer? {
        val handler = readField(plugin.javaClass, plugin, "methodCallHandler") ?: return null
        val getUserMedia = readField(handler.javaClass, handler, "getUserMediaImpl") ?: return null
        val capturers = readField(getUserMedia.javaClass, getUserMedia, "mVideoCapturers") as? Map<*, *>
        val info = capturers?.get(trackId) ?: return null
        // Recent versions declare `capturer` in the info class's base class.
        return generateSequence<Class<*>>(info.javaClass) { it.superclass }
            .firstNotNullOfOrNull { readField(it, info, "capturer") } as? VideoCapturer
    }

    /** The value of field [name] declared on [cls], or null when [cls] declares none. */
    fun readField(cls: Class<*>?, obj: Any, name: String): Any? {
        // Searches only the fields declared on cls itself, not inherited ones, which is why
        // findCapturer walks the superclasses. Null also comes back when the field exists but
        // holds null.
        val field = cls?.declaredFields?.firstOrNull { it.name == name } ?: return null
        field.isAccessible = true
        return field.get(obj)
    }

    /** The format's maximum in the units Camera2Session gives CONTROL_AE_TARGET_FPS_RANGE; 0 when unreadable. */
    fun formatMaxFps(fpsUnitFactor: Int, captureFormat: Any): Int {
        val format = captureFormat as? CameraEnumerationAndroid.CaptureFormat ?: return 0
        // Integer division that truncates; for example, a max of 30000 with factor 1000 gives 30.
        return format.framerate.max / fpsUnitFactor
    }

    /**
     * The camera's AE target fps range with lower bound at least [minFps] and upper bound at most
     * [formatMaxFps]: the lowest lower bound, then the highest upper. Null when none fits.
     */
    fun chooseFpsRange(manager: CameraManager?, device: CameraDevice, minFps: Int, formatMaxFps: Int): Range<Int>? {
        val ranges = manager?.getCameraCharacteristics(device.id)
            ?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: return null
        // Example: ranges [15,30], [24,24], [24,30] and [30,30] with minFps 24 and a format max of
        // 30. The filter keeps the last three, the lowest lower bound is 24, and of those the
        // higher upper bound wins, giving [24,30].
        return ranges.filter { it.lower >= minFps && it.upper <= formatMaxFps }
            .minWithOrNull(compareBy<Range<Int>> { it.lower }.thenByDescending { it.upper })
    }
}

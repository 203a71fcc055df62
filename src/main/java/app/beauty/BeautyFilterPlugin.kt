/*
 * Connects a Flutter method channel to a native beauty-filter video processor and to frame-rate
 * control for flutter_webrtc camera tracks. Attaching to an engine creates a BeautyProcessor and
 * stores it in the companion object. Channel calls then write filter values into its renderer,
 * switch pass-through, load a LUT, or hook the processor into a WebRTC VideoSource. The attach and
 * fps calls reach flutter_webrtc internals by reflection, starting from the FlutterWebRTCPlugin
 * found through flutterEngine, so those calls return without effect until flutterEngine is set.
 */
package app.beauty

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Log
import android.util.Range
import android.view.Surface
import camera.CameraFpsController
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.webrtc.VideoSource

class BeautyFilterPlugin : FlutterPlugin, MethodCallHandler {

    companion object {
        @JvmField
        var processor: BeautyProcessor? = null

        @JvmStatic
        fun getFloatArgument(call: MethodCall, key: String, default: Float): Float {
            // A missing or null key yields the default. Integer values from Dart are accepted too,
            // so smoothness: 1 becomes 1.0f.
            return (call.argument(key) as? Number)?.toFloat() ?: default
        }
    }

    /**
     * Assigned only in onAttachedToEngine. onDetachedFromEngine reads it, so detaching without a
     * prior attach throws UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel

    // Not assigned here; the plugin registry is looked up through it when set.
    @JvmField
    var flutterEngine: FlutterEngine? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        // The processor is created before the handler is registered, so the first call arriving on
        // the channel already finds it set.
        processor = BeautyProcessor(context)

        // The Dart side must open a channel with exactly this name, or its calls never arrive
        // here.
        channel = MethodChannel(binding.binaryMessenger, "com.bflive.beauty_filter")
        channel.setMethodCallHandler(this)
        Log.d("BeautyFilterPlugin", "BeautyFilterPlugin attached")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The renderer is released first, then the processor itself; sink and initialized are then
        // reset on that same instance before the static reference is dropped.
        processor?.let { p ->
            p.renderer.release()
            p.release()
            p.sink = null
            p.initialized = false
        }
        processor = null
        // Unregistering stops further calls from reaching this instance after its processor is
        // gone.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every branch replies exactly once. Early exits reply and then return, so the reply at
        // the end of a branch is never sent a second time.
        when (call.method) {
            "setBeautyParams" -> {
                // Keys omitted by Dart fall back to these defaults instead of keeping the current
                // values. For example, sending only smoothness 0.5 also resets brightness to 0.08
                // and redness to 0.10. The arguments are read even when no processor exists, and
                // the reply is still success.
                val smoothness = getFloatArgument(call, "smoothness", 0.3f)
                val brightness = getFloatArgument(call, "brightness", 0.08f)
                val redness = getFloatArgument(call, "redness", 0.10f)
                processor?.let { p ->
                    p.renderer.smoothness = smoothness
                    p.renderer.brightness = brightness
                    p.renderer.redness = redness
                    // Raised only after all three values are stored, so a single flag covers the
                    // whole update.
                    p.renderer.uniformsDirty = true
                }
                result.success(null)
            }
            "setBeautyExtras" -> {
                // Unlike setBeautyParams, arguments are parsed only when a processor exists.
                // Omitted extras reset to their defaults: sharpen 0.5, lutIntensity 1.0, and 0 for
                // all the others.
                processor?.let { p ->
                    val whiten = getFloatArgument(call, "whiten", 0.0f)
                    val vibrance = getFloatArgument(call, "vibrance", 0.0f)
                    val temp = getFloatArgument(call, "temp", 0.0f)
                    val tint = getFloatArgument(call, "tint", 0.0f)
                    val sharpen = getFloatArgument(call, "sharpen", 0.5f)
                    val temporal = getFloatArgument(call, "temporal", 0.0f)
                    val lutIntensity = getFloatArgument(call, "lutIntensity", 1.0f)
                    p.renderer.whiten = whiten
                    p.renderer.vibrance = vibrance
                    p.renderer.temp = temp
                    p.renderer.tint = tint
                    p.renderer.sharpen = sharpen
                    p.renderer.temporal = temporal
                    p.renderer.lutIntensity = lutIntensity
                    p.renderer.uniformsDirty = true
                }
                result.success(null)
            }
            "setMinFps" -> {
                // Re-issues the running Camera2 capture session's repeating request with
                // an AE target fps range, via reflection on flutter_webrtc's Camera2Capturer.
                val trackId = call.argument("trackId") as String?
                val minFps = (call.argument("minFps") as? Number)?.toInt() ?: 24
                // Every failure path of this branch replies false instead of raising an error on
                // the Dart side.
                if (trackId == null) { result.success(false); return }
                val engine = flutterEngine
                if (engine == null) {
                    result.success(false)
                    return
                }
                val plugin =
                    engine.plugins.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
                if (plugin == null) {
                    result.success(false)
                    return
                }
                // Stays false on every skip or warning path; the single reply at the end carries
                // it, including after a caught exception.
                var applied = false
                try {
                    val capturer = CameraFpsController.findCapturer(plugin, trackId)
                    if (capturer == null) {
                        Log.w("CameraFpsController", "no capturer for trackId=$trackId")
                    } else if (capturer.javaClass.simpleName != "Camera2Capturer") {
                        Log.w(
                            "CameraFpsController",
                            "capturer is ${capturer.javaClass.simpleName}, not Camera2Capturer \u2014 skipping"
                        )
                    } else {
                        // This field is looked up on the capturer's superclass, while
                        // cameraManager below is looked up on the capturer's own class.
                        val currentSession =
                            CameraFpsController.readField(capturer.javaClass.superclass, capturer, "currentSession")
                        if (currentSession == null) {
                            Log.w("CameraFpsController", "currentSession null")
                        } else {
                            val sessionClass = currentSession.javaClass
                            // The manager is not part of the null check below; it is passed to
                            // chooseFpsRange even when null.
                            val manager = CameraFpsController.readField(
                                capturer.javaClass, capturer, "cameraManager"
                            ) as? CameraManager
                            val session = CameraFpsController.readField(
                                sessionClass, currentSession, "captureSession"
                            ) as? CameraCaptureSession
                            val device = CameraFpsController.readField(
                                sessionClass, currentSession, "cameraDevice"
                            ) as? CameraDevice
                            val captureFormat =
                                CameraFpsController.readField(sessionClass, currentSession, "captureFormat")
                            val fpsUnitFactor = CameraFpsController.readField(
                                sessionClass, currentSession, "fpsUnitFactor"
                            ) as? Int
                            val surface = CameraFpsController.readField(
                                sessionClass, currentSession, "surface"
                            ) as? Surface
                            val handler = CameraFpsController.readField(
                                sessionClass, currentSession, "cameraThreadHandler"
                            ) as? Handler
                            // Every value except the manager must be present; if any is missing, a
                            // warning is logged and applied stays false.
                            if (session != null && device != null && captureFormat != null &&
                                fpsUnitFactor != null && surface != null && handler != null
                            ) {
                                val formatMaxFps = CameraFpsController.formatMaxFps(fpsUnitFactor, captureFormat)
                                // A non-positive maximum is treated as unreadable, and no new
                                // request is sent.
                                if (formatMaxFps <= 0) {
                                    Log.w("CameraFpsController", "could not read format max fps")
                                } else {
                                    val range = CameraFpsController.chooseFpsRange(
                                        manager, device, minFps, formatMaxFps
                                    ) ?: Range(if (minFps > formatMaxFps) formatMaxFps else minFps, formatMaxFps)
                                    // setRepeatingRequest replaces the session's current repeating
                                    // request entirely. Only AE mode, AE lock, the fps range and
                                    // the single surface are set explicitly; everything else comes
                                    // from the record template.
                                    val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                                    // AE is left on and unlocked because
                                    // CONTROL_AE_TARGET_FPS_RANGE is the range over which the
                                    // auto-exposure routine adjusts the frame rate.
                                    builder.set(CaptureRequest.CONTROL_AE_LOCK, false)
                                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
                                    builder.addTarget(surface)
                                    // No capture callback is passed; the capturer's own camera
                                    // thread handler is reused.
                                    session.setRepeatingRequest(builder.build(), null, handler)
                                    Log.d(
                                        "CameraFpsController",
                                        "setMinFps applied: requested>=$minFps, chosen=$range (formatMax=$formatMaxFps)"
                                    )
                                    applied = true
                                }
                            } else {
                                Log.w(
                                    "CameraFpsController",
                                    "missing session field(s) \u2014 capturer internals changed?"
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Reflection failures and camera errors, such as a session that is already
                    // closed, end up here; the reply is still a Boolean.
                    Log.e(
                        "CameraFpsController",
                        "setMinFps failed: ${e.message}",
                        e
                    )
                }
                result.success(applied)
            }
            "setEnabled" -> {
                // A missing flag counts as enabled. passThrough stores the inverse, so enabled
                // false turns pass-through on.
                val enabled = call.argument("enabled") as Boolean? ?: true
                processor?.passThrough = !enabled
                result.success(null)
            }
            "attachProcessor" -> {
                // Attaches to the first local video track whose sink is set, whatever its id. With
                // several such tracks, the map's iteration order decides which one is used.
                val plugin = flutterEngine?.plugins?.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
                if (plugin == null) {
                    Log.w("BeautyFilterPlugin", "FlutterWebRTCPlugin not found in engine")
                    result.success(false)
                    return
                }
                val proc = processor
                if (proc == null) {
                    Log.w("BeautyFilterPlugin", "processor is null")
                    result.success(false)
                    return
                }
                var attached = false
                try {
                    // methodCallHandler field → localTracks
                    val methodCallHandlerField = FlutterWebRTCPlugin::class.java.getDeclaredField("methodCallHandler")
                    methodCallHandlerField.isAccessible = true
                    // Replies false and returns from onMethodCall, so the reply with attached is
                    // never reached on this path.
                    val methodCallHandler = methodCallHandlerField.get(plugin) ?: run {
                        Log.w("BeautyFilterPlugin", "methodCallHandler null")
                        result.success(false)
                        return
                    }

                    val localTracksField = methodCallHandler.javaClass.getDeclaredField("localTracks")
                    localTracksField.isAccessible = true
                    val localTracks = localTracksField.get(methodCallHandler) as? Map<*, *> ?: run {
                        Log.w("BeautyFilterPlugin", "localTracks null")
                        result.success(false)
                        return
                    }

                    // Find a LocalVideoTrack whose `sink` is already set
                    val videoTrack = localTracks.values.firstOrNull { track ->
                        if (track?.javaClass?.simpleName?.equals("LocalVideoTrack") != true) {
                            false
                        } else {
                            runCatching {
                                val sinkField = track!!.javaClass.getDeclaredField("sink").apply { isAccessible = true }
                                sinkField.get(track) != null
                            }.getOrDefault(false)
                        }
                    } ?: run {
                        Log.w("BeautyFilterPlugin", "no attachable LocalVideoTrack")
                        result.success(false)
                        return
                    }

                    // Get the sink lambda, then look through its fields for the
                    // VideoSource it captured.
                    val sinkLambdaField = videoTrack.javaClass.getDeclaredField("sink").apply { isAccessible = true }
                    val sinkLambda = sinkLambdaField.get(videoTrack) ?: run {
                        Log.w("BeautyFilterPlugin", "sink field null")
                        result.success(false)
                        return
                    }
                    val videoSource = findVideoSource(sinkLambda)
                    if (videoSource == null) {
                        Log.w("BeautyFilterPlugin", "no VideoSource on sink lambda; fields=${sinkLambda.javaClass.declaredFields.joinToString { it.name }}")
                        result.success(false)
                        return
                    }
                    // Frames captured into this source then pass through proc before reaching the
                    // track's sinks.
                    videoSource.setVideoProcessor(proc)
                    attached = true
                    Log.d("BeautyFilterPlugin", "Beauty processor attached to VideoSource")
                } catch (e: Exception) {
                    Log.e("BeautyFilterPlugin", "attachToVideoSource failed: ${e.message}", e)
                }
                result.success(attached)
            }
            "attachProcessorByTrackId" -> {
                // Every path of this branch replies null, whether it attached or not, so success
                // or failure shows only in the log.
                val trackId = call.argument("trackId") as String?
                if (trackId == null) {
                    result.success(null)
                    return
                }
                val engine = flutterEngine
                if (engine == null) {
                    result.success(null)
                    return
                }
                val plugin =
                    engine.plugins.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
                if (plugin == null) {
                    result.success(null)
                    return
                }
                val proc = processor
                if (proc == null) {
                    Log.w("BeautyFilterPlugin", "processor is null")
                    result.success(null)
                    return
                }
                try {
                    val methodCallHandlerField = FlutterWebRTCPlugin::class.java.getDeclaredField("methodCallHandler")
                    methodCallHandlerField.isAccessible = true
                    val methodCallHandler = methodCallHandlerField.get(plugin) ?: run {
                        Log.w("BeautyFilterPlugin", "methodCallHandler null")
                        result.success(null)
                        return
                    }
                    val localTracksField = methodCallHandler.javaClass.getDeclaredField("localTracks")
                    localTracksField.isAccessible = true
                    val localTracks = localTracksField.get(methodCallHandler) as? Map<*, *> ?: run {
                        Log.w("BeautyFilterPlugin", "localTracks null")
                        result.success(null)
                        return
                    }
                    // Matches a track by the id of the object it wraps. Any reflection failure
                    // produces a null id, which never equals trackId, so that track is simply
                    // skipped.
                    val videoTrack = localTracks.values.firstOrNull { t ->
                        if (t?.javaClass?.simpleName != "LocalVideoTrack") return@firstOrNull false
                        val wrappedTrack = runCatching {
                            // Takes the first public method, inherited ones included, that is
                            // named getTrack or track, and calls it with no arguments.
                            t!!.javaClass.methods.firstOrNull { it.name == "getTrack" || it.name == "track" }
                                ?.apply { isAccessible = true }?.invoke(t)
                        }.getOrNull()
                        val id = runCatching { wrappedTrack?.javaClass?.getMethod("id")?.invoke(wrappedTrack) as? String }.getOrNull()
                        id == trackId
                    } ?: run {
                        Log.w("BeautyFilterPlugin", "no LocalVideoTrack matching id=$trackId")
                        result.success(null)
                        return
                    }
                    val sinkLambdaField = videoTrack.javaClass.getDeclaredField("sink").apply { isAccessible = true }
                    val sinkLambda = sinkLambdaField.get(videoTrack) ?: run {
                        Log.w("BeautyFilterPlugin", "sink field null")
                        result.success(null)
                        return
                    }
                    val videoSource = findVideoSource(sinkLambda) ?: run {
                        Log.w("BeautyFilterPlugin", "no VideoSource on sink lambda; fields=${sinkLambda.javaClass.declaredFields.joinToString { it.name }}")
                        result.success(null)
                        return
                    }
                    videoSource.setVideoProcessor(proc)
                    Log.d("BeautyFilterPlugin", "Beauty processor attached by trackId=$trackId")
                } catch (e: Exception) {
                    Log.e("BeautyFilterPlugin", "attachToVideoSourceByTrackId failed: ${e.message}", e)
                }
                // Reached after a successful attach or after a caught exception; the early returns
                // above have already replied.
                result.success(null)
            }
            "setLut" -> {
                val lutName = call.argument("lutName") as String?
                processor?.renderer?.setLutPath(if (lutName == "none") null else lutName)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Returns the first declared field of `sink` that holds a `VideoSource`. */
    private fun findVideoSource(sink: Any): VideoSource? {
        // Scans only the fields declared on the sink's own class, not its superclasses, and makes
        // each one accessible. Because the sequence is lazy, it stops at the first VideoSource. An
        // exception from setting accessibility propagates to the caller's catch.
        return sink.javaClass.declaredFields.asSequence()
            .mapNotNull { field ->
                field.isAccessible = true
                field.get(sink) as? VideoSource
            }
            .firstOrNull()
    }
}

// Stands in for flutter_webrtc's FlutterWebRTCPlugin.
package com.cloudwebrtc.webrtc

import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class FlutterWebRTCPlugin {
    private val methodCallHandler = MethodCallHandlerImpl()

    /** Stands in for getUserMedia: adds a local camera track [id] fed by [source] and [capturer]. */
    fun addLocalCameraTrack(id: String, source: VideoSource, capturer: VideoCapturer) =
        methodCallHandler.addLocalCameraTrack(id, source, capturer)
}

package com.cloudwebrtc.webrtc

// SKELETON: to be written for real (issue 4).
class FlutterWebRTCPlugin {
    private val methodCallHandler: Any? = null
}

// Stands in for flutter_webrtc's LocalVideoTrack.
package com.cloudwebrtc.webrtc

import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

class LocalVideoTrack(id: String) : VideoProcessor {
    val track = Track(id)
    private var sink: VideoSink? = null

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    override fun onCapturerStarted(success: Boolean) {}

    override fun onCapturerStopped() {}

    override fun onFrameCaptured(frame: VideoFrame) {
        sink?.onFrame(frame)
    }

    /** Stands in for org.webrtc's VideoTrack, whose own id() is native. */
    class Track(private val id: String) {
        fun id() = id
    }
}

// Stands in for flutter_webrtc's MethodCallHandlerImpl.
package com.cloudwebrtc.webrtc

import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class MethodCallHandlerImpl {
    private val localTracks = HashMap<String, LocalVideoTrack>()
    private val getUserMediaImpl = GetUserMediaImpl()

    fun addLocalCameraTrack(id: String, source: VideoSource, capturer: VideoCapturer) {
        val track = LocalVideoTrack(id)
        localTracks[id] = track
        getUserMediaImpl.mVideoCapturers[id] = GetUserMediaImpl.VideoCapturerInfoEx(capturer)
        source.setVideoProcessor(track)
    }
}

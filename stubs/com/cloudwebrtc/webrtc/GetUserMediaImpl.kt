// Stands in for flutter_webrtc's GetUserMediaImpl.
package com.cloudwebrtc.webrtc

import org.webrtc.VideoCapturer

class GetUserMediaImpl {
    internal val mVideoCapturers = HashMap<String, VideoCapturerInfoEx>()

    class VideoCapturerInfoEx(capturer: VideoCapturer) : VideoCapturerInfo(capturer)
}

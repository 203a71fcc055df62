// Stands in for flutter_webrtc's VideoCapturerInfo.
package com.cloudwebrtc.webrtc

import org.webrtc.VideoCapturer

open class VideoCapturerInfo(val capturer: VideoCapturer)

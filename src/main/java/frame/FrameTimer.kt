package frame

// SKELETON: to be written for real (issue 5).
class FrameTimer {
	var enabled = false
	var thread_runtime = 0L
}

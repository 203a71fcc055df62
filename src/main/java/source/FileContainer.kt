package source

// The animation file: a video file at [path].
class FileContainer(val path: String)

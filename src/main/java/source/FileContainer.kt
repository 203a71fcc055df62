package source

// SKELETON: to be written for real (issue 5).
class FileContainer(val path: String)

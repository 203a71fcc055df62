package storage

import android.content.Context
import java.io.File

// SKELETON (issue 6).
fun Context.dataFile(name: String): File = TODO()

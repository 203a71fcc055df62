package storage

import android.content.Context
import java.io.File

// A file of the given name in the "datastore" folder under the app's files directory.
fun Context.dataFile(name: String) = File(File(filesDir, "datastore"), name)

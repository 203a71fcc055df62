/*
 * Both accessors invoke a DeferredAction with the context and either the name or the store, then
 * cast the result, which throws ClassCastException on a wrong type.
 */
package media.player

import android.content.Context
import android.content.SharedPreferences
import java.io.File

// Preferences kept under [name]: a context's private SharedPreferences, or the store's data file.
class PreferencesStore(val name: String) {
	fun sharedPreferences(context: Context) = DeferredAction(1, context, name)() as SharedPreferences

	fun file(context: Context) = DeferredAction(2, context, this)() as File
}

// Stand-in for the Flutter engine's plug-in binding: `a` is the application Context, `c` the messenger.
package t9

import android.content.Context
import x9.Messenger

class b_2(@JvmField val a: Context, @JvmField val c: Messenger)

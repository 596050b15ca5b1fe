package persistence

import android.os.Handler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A copy-on-write list, so listeners may be added while an update iterates over it.
 */
class CacheCallbacks(val queue: Handler) {
    /** Run by each update with its number and the new value. */
    val listeners = CopyOnWriteArrayList<(Int, String?) -> Unit>()
}

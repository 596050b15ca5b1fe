/*
 * Keeps a synchronized set of listeners in one shared instance; release drops a listener and does
 * nothing if it is absent.
 */
package cleanup

import java.util.Collections

class StorageCleaner {
    val listeners: MutableSet<Any?> = Collections.synchronizedSet(HashSet())

    fun release(listener: Any?) {
        listeners.remove(listener)
    }

    companion object {
        val instance = StorageCleaner()
    }
}

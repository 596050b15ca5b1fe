package worker

import config.CacheOwner

/** Hands a changed (marked) value of the store, with [n], to each listener, clearing the mark. */
class CacheUpdateTask(val store: CacheOwner.Store, val n: Int) : Runnable {
    override fun run() {
        val ref = store.markedValue
        // The read and the unmark share one lock, so two runs never both hand on the same marked
        // value.
        val value = synchronized(ref) {
            if (!ref.isMarked) return
            ref.reference.also { ref.set(it, false) }
        }
        store.callbacks.listeners.forEach { it(n, value) }
    }
}

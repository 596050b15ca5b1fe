/*
 * Chains a cache owner through a cache to a store that holds a value with a changed mark, plus the
 * callbacks told of updates.
 */
package config

import java.util.concurrent.atomic.AtomicMarkableReference
import persistence.CacheCallbacks

fun interface ConfigDispatcher {
    fun update(value: String, flag: Boolean)
}

class CacheOwner(callbacks: CacheCallbacks) {
    val cache = Cache(Store(callbacks))

    class Cache(val store: Store)

    class Store(val callbacks: CacheCallbacks) {
        // Starts null and unmarked; CacheUpdateTask clears the mark while holding this reference's
        // lock.
        val markedValue = AtomicMarkableReference<String?>(null, false)
    }
}

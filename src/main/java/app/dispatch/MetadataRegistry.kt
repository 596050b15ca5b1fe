/*
 * Holds per-instance metadata and a process-wide registry, both concurrent maps; reset clears only
 * the instance map.
 */
package app.dispatch

import java.util.concurrent.ConcurrentHashMap

class MetadataRegistry {
    val metadata = ConcurrentHashMap<String, Any>()

    fun reset() {
        metadata.clear()
    }

    companion object {
        val registry = ConcurrentHashMap<String, Any>()
    }
}

/*
 * Caches runners by name through BuildCache, so create returns one runner per name and start can
 * succeed only once on it.
 */
package runner

import builds.BuildCache

class BuildRunner private constructor(val name: String) {
    private var started = false

    @Synchronized
    fun start() {
        check(!started) { "Runner $name has already started" }
        started = true
    }

    companion object {
        fun create(name: String): BuildRunner = synchronized(BuildCache.cache) {
            BuildCache.cache.getOrPut(name) { BuildRunner(name) }
        }
    }
}

package diagnostics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DiagnosticsTask {
    /**
     * Each new task lists itself, and stays listed until finish() is called.
     */
    init {
        registry.add(this)
    }

    fun finish() {
        registry.remove(this)
    }

    companion object {
        /** The tasks not yet finished. */
        val registry: MutableSet<DiagnosticsTask> = ConcurrentHashMap.newKeySet()
    }
}

object DiagnosticsCollector {
    /** Thread count and free memory, one pair a sample. */
    val samples = CopyOnWriteArrayList<Pair<Int, Long>>()

    fun collect() {
        // activeCount is only an estimate, covering this thread's group.
        samples.add(Thread.activeCount() to Runtime.getRuntime().freeMemory())
    }
}

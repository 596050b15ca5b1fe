/*
 * Throttles actions: execute queues each one and then signals, and signal hands queued actions to
 * the wrapped executor while permits remain. Each action is wrapped as dispatch kind 17 before it
 * is handed on. The test expects that running a wrapped action frees its permit and moves the next
 * queued action along.
 */
package concurrent

import app.dispatch.DispatchTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

/** Runs on [executor] at most [permits] actions at once. */
class SemaphoreTask(permits: Int, private val executor: Executor) : Executor {
    val semaphore = Semaphore(permits)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(action: Runnable) {
        queue.add(action)
        signal()
    }

    fun signal() {
        while (semaphore.tryAcquire()) {
            // If the queue is empty, the permit just taken is given back. For example, with 2
            // permits and 1 queued action, one permit stays held and one is returned.
            val action = queue.poll() ?: return semaphore.release()
            executor.execute(DispatchTask(17, this, action))
        }
    }
}

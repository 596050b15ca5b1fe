/*
 * Tracks a client's online and terminated flags, and runs actions on new threads. Each run returns
 * a task that gets null on success or the thrown exception on failure. ConnectionTask sets the
 * online flag.
 */
package network

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class ConnectionManager {
    @Volatile
    var online = true

    @Volatile
    var terminated = false

    val executor = BackgroundExecutor()

    fun ensureConnected() {
        // Once terminated is set, every call throws IllegalStateException with this message.
        check(!terminated) { "The client has already been terminated" }
    }

    class BackgroundExecutor {
        fun submit(action: Runnable): Task<Void?> {
            val source = TaskCompletionSource<Void?>()
            // Each submit starts its own thread, and nothing limits how many run at once.
            Thread {
                try {
                    action.run()
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }.start()
            return source.task
        }
    }
}

/** Sets the manager online (n 1) or offline (n 2). */
class ConnectionTask(val manager: ConnectionManager, val n: Int) : Runnable {
    override fun run() {
        // Any n other than 1, not only 2, sets the manager offline.
        manager.online = n == 1
    }
}

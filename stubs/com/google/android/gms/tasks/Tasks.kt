// Stand-in for Play services' tasks API (com.google.android.gms.tasks), which no registry we reach
// serves: a task filled once with a result or an exception, its source, and a blocking wait.
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

class Task<T> internal constructor() {
    private val done = CountDownLatch(1)
    private var result: T? = null
    private var exception: Exception? = null

    internal fun fill(value: T?, error: Exception?) {
        synchronized(this) {
            check(done.count > 0) { "Task is already complete" }
            result = value
            exception = error
            done.countDown()
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun await(): T {
        done.await()
        synchronized(this) {
            exception?.let { throw ExecutionException(it) }
            return result as T
        }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T?) = task.fill(result, null)

    fun setException(e: Exception) = task.fill(null, e)
}

/**
 * Play services' Tasks.await throws on the main thread; this stub waits anywhere.
 */
object Tasks {
    /** Blocks until the task is done; a failure is thrown as [ExecutionException]. */
    @JvmStatic
    fun <T> await(task: Task<T>): T = task.await()
}

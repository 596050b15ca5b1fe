// Stand-in for Firebase Storage's listeners of a task and the task they belong to, which no
// registry we reach serves.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class TaskListenerImpl(val task: StorageTask) {
    /** The listeners, in order. */
    val listenerQueue = ConcurrentLinkedQueue<Any?>()

    /** Listener to its handler. */
    val handlerMap = HashMap<Any?, Any?>()
}

class StorageTask {
    /** The lock of its listeners. */
    val syncObject = Any()
}

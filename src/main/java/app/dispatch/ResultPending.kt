/*
 * Stores a failure in the holder only if no result is set yet, and in that case releases the
 * holder's waiters.
 */
package app.dispatch

import concurrent.ResultHolder
import result.ResultFactory

class ResultPending(val holder: ResultHolder) {
    fun fail(e: Exception) {
        if (ResultFactory.updater.compareAndSet(holder, null, e)) {
            ResultFactory.finish(holder)
        }
    }
}

package result

import concurrent.ResultHolder
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

object ResultFactory {
    /** Stands for a null result, since null in a holder means "not set yet". */
    val nullValue = Any()

    val updater: AtomicReferenceFieldUpdater<ResultHolder, Any> =
        AtomicReferenceFieldUpdater.newUpdater(ResultHolder::class.java, Any::class.java, "value")

    /**
     * Call this only after value is set, so that whoever waits on done then sees the value.
     */
    fun finish(holder: ResultHolder) {
        holder.done.countDown()
    }
}

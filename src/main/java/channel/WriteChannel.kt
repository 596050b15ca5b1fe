package channel

import java.util.concurrent.LinkedBlockingQueue
import write.WriteTarget

class WriteChannel {
    /** Targets waiting for the channel's reader. */
    val queue = LinkedBlockingQueue<WriteTarget>()

    fun send(target: WriteTarget) {
        // The queue has capacity Integer.MAX_VALUE, so put does not wait for the reader.
        queue.put(target)
    }
}

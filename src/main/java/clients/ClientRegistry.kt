/*
 * Defines client requests that carry a priority, and one registry whose dispatcher queues each
 * request with its attempt number in arrival order.
 */
package clients

import java.util.concurrent.LinkedBlockingQueue
import priority.ClientPriority

data class ClientRequest(val name: String, val priority: ClientPriority = ClientPriority.DEFAULT) {
    /**
     * Returns a copy with only the priority changed; the original request is left as it was.
     */
    fun build(priority: ClientPriority) = copy(priority = priority)
}

class ClientRegistry private constructor() {
    val dispatcher = Dispatcher()

    class Dispatcher {
        /** Requests with their attempt numbers, in the order they came. */
        val queue = LinkedBlockingQueue<Pair<ClientRequest, Int>>()

        fun enqueue(request: ClientRequest, attempt: Int) {
            // The queue is built without a bound, so put never blocks waiting for space.
            queue.put(request to attempt)
        }
    }

    companion object {
        private val instance = ClientRegistry()

        fun getInstance() = instance
    }
}

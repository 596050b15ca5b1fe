/*
 * Collects subscription tasks in a copy-on-write list, so a traversal sees a snapshot while
 * register adds.
 */
package subscription

import callback.SubscriptionTask
import java.util.concurrent.CopyOnWriteArrayList

class SubscriptionHolder {
    val subscriptions = Subscriptions()

    class Subscriptions {
        val tasks = CopyOnWriteArrayList<SubscriptionTask>()

        fun register(task: SubscriptionTask) {
            tasks.add(task)
        }
    }
}

/*
 * Holders for a provided value. LazyHolder starts at the shared unset marker and has a handler;
 * ListenerHolder queues observers until its set exists.
 */
package holders

import provider.ProviderHandler
import provider.ProviderObserver

class LazyHolder {
    var value: Any? = unset
    var handler: ProviderHandler? = null

    companion object {
        val unset = Any()
    }
}

class ListenerHolder {
    var value: MutableSet<Any?>? = null

    /** Observers queued until [value] is set. */
    val listeners = ArrayList<ProviderObserver>()
}

/*
 * Wraps a client request in a nested holder for dispatch.
 */
package app.dispatch

import clients.ClientRequest

class ShutdownTask(request: ClientRequest) {
    val holder = Holder(request)

    class Holder(val request: ClientRequest)
}

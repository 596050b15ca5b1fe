// Stand-in for the Firestore database client, which no registry we reach serves. No server is
// behind it: documents and pending writes are kept in memory, and its connection is a local
// network.ConnectionManager.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import network.ConnectionManager

class FirebaseFirestore(val databaseName: String) {
    /** The documents, by path. */
    val documents = HashMap<String, Any?>()

    /** The pending writes, by path. */
    val pendingWrites = HashMap<String, Any?>()

    val client = Client()

    fun a(): Task<Void?> = finished()

    fun l(): Task<Void?> = finished()

    /** Terminates the client's connection. */
    fun terminate(): Task<Void?> {
        synchronized(client) {
            client.prepare()
            // Only flags the local manager; Firestore itself also shuts the client down.
            client.manager!!.terminated = true
        }
        return finished()
    }

    private fun finished() = TaskCompletionSource<Void?>().apply { setResult(null) }.task

    class Client {
        var manager: ConnectionManager? = null

        fun prepare() {
            if (manager == null) {
                manager = ConnectionManager()
            }
        }
    }
}

/*
 * Keeps one database instance per options value in a shared map, creating it on first request.
 * Each registry object also keeps its own list of closeable registrations, which are released
 * together.
 */
package store

import com.google.firebase.firestore.FirebaseFirestore

/** Names one database; equal options give the same instance. */
data class DatabaseOptions(val name: String)

class FirestoreRegistry {
    val registrations = ArrayList<AutoCloseable>()

    fun releaseAll() {
        synchronized(registrations) {
            registrations.forEach { it.close() }
            registrations.clear()
        }
    }

    companion object {
        val entries = HashMap<FirebaseFirestore, DatabaseOptions>()

        fun instanceFor(options: DatabaseOptions): FirebaseFirestore = synchronized(entries) {
            // Scans the map linearly by value. If an entry has been removed, those options are not
            // found again, so the same options then create a new instance.
            entries.entries.firstOrNull { it.value == options }?.key
                ?: FirebaseFirestore(options.name).also { entries[it] = options }
        }
    }
}

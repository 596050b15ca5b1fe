package writer

import write.FirestoreException

object FirestoreWriter {
    /** Moves every pending write into the documents; writes nothing when a path is blank. */
    fun writeAll(documents: MutableMap<String, Any?>, pending: MutableMap<String, Any?>, name: String) {
        synchronized(pending) {
            // Checked before any write, so a blank path leaves both maps unchanged.
            if (pending.keys.any { it.isBlank() }) {
                throw FirestoreException("A pending write to database $name has a blank path")
            }
            documents.putAll(pending)
            pending.clear()
        }
    }
}

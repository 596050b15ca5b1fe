// Stand-in for a Firebase Storage listener entry and its owner, which no registry we reach serves.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class C_2(val d: v_2) {
    /** The listeners, in order. */
    val b = ConcurrentLinkedQueue<Any?>()

    /** Listener to its handler. */
    val c = HashMap<Any?, Any?>()
}

class v_2 {
    /** The lock of its entries. */
    val a = Any()
}

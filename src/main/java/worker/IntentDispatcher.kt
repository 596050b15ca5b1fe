/*
 * Functional types: one dispatches an intent, and one provides a result on demand.
 */
package worker

import android.content.Intent

fun interface IntentDispatcher {
    fun dispatch(intent: Intent)
}

fun interface ResultProvider {
    fun provide(): Any?
}

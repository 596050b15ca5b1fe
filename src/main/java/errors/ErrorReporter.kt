package errors

import android.util.Log
import app.dispatch.CompletionHandle

object ErrorReporter {
    /** 1 logs every failure (debug); 2, the default, logs warnings only. */
    @Volatile
    var mode = 2

    fun report(handle: CompletionHandle, e: Exception) {
        // Mode 2 logs nothing here, and the failure still reaches the handle.
        if (mode == 1) {
            Log.d("ErrorReporter", "Operation failed", e)
        }
        handle.fail(e)
    }
}

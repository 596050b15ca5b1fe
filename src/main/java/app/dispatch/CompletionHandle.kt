package app.dispatch

/** What the caller hands in to hear how a task ended. */
interface CompletionHandle {
    /**
     * Receives the task's result, which may be null.
     */
    fun complete(value: Any?)
    /**
     * ErrorReporter.report always ends here, whatever its logging mode.
     */
    fun fail(error: Exception)
}

/*
 * Pairs a print job, which may be null, with callbacks told whether it completed and any error
 * text.
 */
package printing

import android.print.PrintJob

class PrintJobTask(val job: PrintJob?, val callbacks: Callbacks) {
    interface Callbacks {
        fun onJobState(task: PrintJobTask, completed: Boolean, error: String?)
    }
}

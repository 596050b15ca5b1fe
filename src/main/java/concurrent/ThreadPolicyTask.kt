/*
 * Thread factory whose threads run each action inside dispatch kind 15, which the test expects to
 * apply this priority and policy.
 */
package concurrent

import android.os.StrictMode
import app.dispatch.DispatchTask
import java.util.concurrent.ThreadFactory

class ThreadPolicyTask(val priority: Int, val policy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(action: Runnable) = Thread(DispatchTask(15, this, action))
}

package concurrent

import java.util.concurrent.CountDownLatch

class ResultHolder {
    /** null until a result is set. */
    @JvmField
    @Volatile
    var value: Any? = null

    /** Released once [value] is set. */
    val done = CountDownLatch(1)
}

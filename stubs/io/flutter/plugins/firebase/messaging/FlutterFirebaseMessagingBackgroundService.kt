// Stand-in for Flutter messaging's background service, which no registry we reach serves: its
// executor keeps each intent where the app's background isolate would take it.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        val intents = CopyOnWriteArrayList<Intent>()

        fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch) {
            // Releases the latch at once; no Dart runs.
            intents.add(intent)
            latch.countDown()
        }
    }

    companion object {
        val flutterBackgroundExecutor = BackgroundExecutor()
    }
}

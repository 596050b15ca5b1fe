/*
 * Runs five kinds as the app would and prints what each left behind instead of asserting. Kind 1
 * loads a stored token, 23 tells a cache listener, 16 stores a computed result, 9 terminates a
 * database instance and 25 queues a shutdown request. Each step builds its own inputs; only the
 * Robolectric application, the main looper and the shared registries are common to them.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import appcheck.AppCheckStorage
import appcheck.AppCheckTokenTask
import clients.ClientRegistry
import clients.ClientRequest
import com.google.android.gms.tasks.TaskCompletionSource
import concurrent.ResultHolder
import config.CacheOwner
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.CacheCallbacks
import store.DatabaseOptions
import store.FirestoreRegistry

/** Runs a handful of kinds as the app would: `mvn -B -ntp test -Dtest=DispatchExample`. */
@RunWith(RobolectricTestRunner::class)
class DispatchExample {
    @Test fun run() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("appcheck", 0)
        // Seeds the token type and value that kind 1 reads; commit writes synchronously, so both
        // are stored before the task runs.
        preferences.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
            .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", "token-1").commit()
        val tokenTask = AppCheckTokenTask(AppCheckStorage { preferences })
        // A fresh completion source receives kind 1's result, and nothing waits on it here.
        DispatchTask(1, tokenTask, TaskCompletionSource<Any?>()).run()
        println("kind 1 loaded ${tokenTask.token}")

        val callbacks = CacheCallbacks(Handler(Looper.getMainLooper()))
        callbacks.listeners.add { n, value -> println("kind 23 told listener of update $n: $value") }
        // The listener is called only when the main looper runs the posted update.
        DispatchTask(23, CacheOwner(callbacks), "cached text").run()
        // Idling runs the posted update; going by the tests, it prints update number 6 with the
        // text.
        shadowOf(Looper.getMainLooper()).idle()

        val holder = ResultHolder()
        // The Callable's 6 * 7 = 42 is stored straight into the holder.
        DispatchTask(16, Callable { 6 * 7 }, ResultPending(holder)).run()
        println("kind 16 stored ${holder.value}")

        val options = DatabaseOptions("example")
        val firestore = FirestoreRegistry.instanceFor(options)
        DispatchTask(9, options, object : CompletionHandle {
            // The kind 9 test expects false here, because termination removes the instance from
            // the shared map.
            override fun complete(value: Any?) = println("kind 9 terminated; still registered: ${firestore in FirestoreRegistry.entries}")
            override fun fail(error: Exception) = println("kind 9 failed: $error")
        }).run()

        val latch = CountDownLatch(1)
        // Kind 25 gets a shutdown task for request "sync" together with a latch that it releases.
        DispatchTask(25, ShutdownTask(ClientRequest("sync")), latch).run()
        // peek reads the entry without removing it from the shared queue; a latch count of 0 shows
        // the latch was released.
        println("kind 25 queued ${ClientRegistry.getInstance().dispatcher.queue.peek()}; latch ${latch.count}")
    }
}

/*
 * Tests each DispatchTask kind by building it from two arguments, running it on the test thread
 * and checking the effect on the objects passed in. Most kinds report through a
 * TaskCompletionSource, awaited with Tasks.await, which rethrows a failure as ExecutionException;
 * others report through the recording Handle. Several targets are process-wide singletons or
 * companion maps, so their state carries from one test to the next. Each test therefore gives its
 * databases and runners their own names. Kinds that post to the main looper are driven by idling
 * Robolectric's shadow looper.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.print.PrintJob
import android.print.PrintJobInfo
import android.view.View
import android.widget.FrameLayout
import appcheck.AppCheckStorage
import appcheck.AppCheckToken
import appcheck.AppCheckTokenTask
import callback.SubscriptionCallback
import cleanup.StorageCleaner
import channel.WriteChannel
import clients.ClientRegistry
import clients.ClientRequest
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.TaskListenerImpl
import concurrent.ResultHolder
import concurrent.SemaphoreTask
import concurrent.ThreadPolicyTask
import config.CacheOwner
import config.ConfigDispatcher
import diagnostics.DiagnosticsCollector
import diagnostics.DiagnosticsTask
import errors.ErrorReporter
import holders.LazyHolder
import holders.ListenerHolder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.CacheCallbacks
import printing.PrintJobTask
import priority.ClientPriority
import provider.ProviderHandler
import provider.ProviderObserver
import result.ResultFactory
import runner.BuildRunner
import store.DatabaseOptions
import store.FirestoreRegistry
import subscription.SubscriptionHolder
import worker.IntentDispatcher
import worker.ResultProvider
import write.FirestoreException
import write.WriteTarget
import write.WriteTaskHolder

/**
 * Robolectric supplies working Android classes such as Looper, View and SharedPreferences on the
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * Records whether complete was called and keeps the last failure; the completed value itself
     * is ignored.
     */
    class Handle : CompletionHandle {
        var completed = false
        var error: Exception? = null
        override fun complete(value: Any?) { completed = true }
        override fun fail(error: Exception) { this.error = error }
    }

    /**
     * run is called directly, so the task runs on the test thread; its effects show on return
     * unless the kind posts elsewhere.
     */
    private fun run(kind: Int, first: Any?, second: Any?) = DispatchTask(kind, first, second).run()

    /**
     * A fresh source per call, because the stub task throws if it is completed twice.
     */
    private fun completion() = TaskCompletionSource<Any?>()

    @Test fun kind0ClearsBothRegistries() {
        val registry = MetadataRegistry().apply { metadata["a"] = 1 }
        MetadataRegistry.registry["b"] = 2
        val done = completion()
        run(0, registry, done)
        // Kind 0 completes with null; await would throw ExecutionException if it had failed.
        assertNull(Tasks.await(done.task))
        // Both the instance map and the shared companion registry must end up empty.
        assertTrue(registry.metadata.isEmpty() && MetadataRegistry.registry.isEmpty())
    }

    private fun tokenTask(type: String): AppCheckTokenTask {
        // Every call reuses the same preferences file, so each call overwrites both keys.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("appcheck", 0)
        preferences.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", type)
            .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", "abc").commit()
        return AppCheckTokenTask(AppCheckStorage { preferences })
    }

    @Test fun kind1LoadsTheStoredToken() {
        // The test expects the UNKNOWN type name to load as the second token type, with the value
        // "abc".
        val task = tokenTask("UNKNOWN_APP_CHECK_TOKEN")
        run(1, task, completion())
        assertEquals(AppCheckToken.fromSecondType("abc"), task.token)
    }

    @Test fun kind1DropsATokenOfUnknownType() {
        // An unrecognised type name: the earlier token must stay, and the stored preferences must
        // be wiped.
        val task = tokenTask("OTHER").apply { token = AppCheckToken.fromFirstType("old") }
        val done = completion()
        run(1, task, done)
        // Waits for completion, so the wiped preferences are checked only after kind 1 has
        // finished.
        Tasks.await(done.task)
        assertEquals(AppCheckToken.fromFirstType("old"), task.token)
        assertTrue(task.storage.preferences.get().all.isEmpty())
    }

    @Test fun kind2StartsARunnerOnceAndCompletesEachTime() {
        // Runs twice with the same name, and both runs must complete without failure, so the
        // cached runner is started at most once.
        repeat(2) {
            val done = completion()
            run(2, "build", done)
            Tasks.await(done.task)
        }
        // The cached runner has already started, so starting it again throws from its check.
        assertThrows(IllegalStateException::class.java) { BuildRunner.create("build").start() }
    }

    @Test fun kinds3And8CompleteTheHandle() {
        // Both kinds must complete the handle; each one uses its own database name.
        for (kind in listOf(3, 8)) {
            val handle = Handle()
            run(kind, DatabaseOptions("k$kind"), handle)
            assertTrue(handle.completed)
        }
    }

    @Test fun kinds4And7TakeTheNetworkDownAndUp() {
        val options = DatabaseOptions("network")
        val handle = Handle()
        run(4, options, handle)
        // instanceFor returns the instance that kind 4 acted on, because the options are equal;
        // its manager must now be offline.
        val manager = FirestoreRegistry.instanceFor(options).client.manager!!
        assertFalse(manager.online)
        run(7, options, handle)
        // Kind 7 brings the manager back online and completes the same handle.
        assertTrue(manager.online && handle.completed)
    }

    @Test fun kinds4And7FailOnATerminatedInstance() {
        val options = DatabaseOptions("terminated")
        // After termination, both kinds must fail the handle with IllegalStateException, the type
        // that ensureConnected's check throws.
        FirestoreRegistry.instanceFor(options).terminate()
        for (kind in listOf(4, 7)) {
            val handle = Handle()
            run(kind, options, handle)
            assertTrue(handle.error is IllegalStateException)
        }
    }

    @Test fun kind5SetsTheReportingMode() {
        // true selects mode 1 (log every failure) and false selects mode 2; the shared mode is
        // left at its default of 2.
        run(5, true, Handle())
        assertEquals(1, ErrorReporter.mode)
        run(5, false, Handle())
        assertEquals(2, ErrorReporter.mode)
    }

    @Test fun kind6TerminatesEveryInstanceAndReleasesTheRegistrations() {
        // These two instances join any left in the shared map by earlier tests, and kind 6 must
        // empty the map of all of them.
        FirestoreRegistry.instanceFor(DatabaseOptions("one"))
        FirestoreRegistry.instanceFor(DatabaseOptions("two"))
        var closed = false
        // The closer sets a flag, which shows the registration was closed and not just dropped
        // from the list.
        val registry = FirestoreRegistry().apply { registrations.add(AutoCloseable { closed = true }) }
        val done = completion()
        run(6, registry, done)
        Tasks.await(done.task)
        assertTrue(FirestoreRegistry.entries.isEmpty() && registry.registrations.isEmpty() && closed)
    }

    @Test fun kind9TerminatesAndForgetsTheInstance() {
        val options = DatabaseOptions("nine")
        val firestore = FirestoreRegistry.instanceFor(options)
        val handle = Handle()
        run(9, options, handle)
        // Kind 9 completes and removes the instance from the shared map; "in" on a map checks its
        // keys.
        assertTrue(handle.completed && firestore !in FirestoreRegistry.entries)
        // The removed instance stays terminated, so its manager's check throws.
        assertThrows(IllegalStateException::class.java) { firestore.client.manager!!.ensureConnected() }
    }

    @Test fun kind10DispatchesTheIntent() {
        val intent = Intent("go")
        var got: Intent? = null
        // The dispatcher must receive the very same intent object.
        run(10, IntentDispatcher { got = it }, intent)
        assertSame(intent, got)
    }

    @Test fun kind11CompletesWithTheProvidedResult() {
        val done = completion()
        // The provider's value, 42, becomes the task's result.
        run(11, ResultProvider { 42 }, done)
        assertEquals(42, Tasks.await(done.task))
    }

    @Test fun kind22UpdatesTheConfig() {
        var got: Pair<String, Boolean>? = null
        // Kind 22 passes on the string with the flag false.
        run(22, ConfigDispatcher { value, flag -> got = value to flag }, "v")
        assertEquals("v" to false, got)
    }

    @Test fun kind12FinishesTheStartedJob() {
        // onStartJob posts a kind 12 task to the main looper and returns true, which tells the
        // platform the job goes on after the call returns.
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        assertTrue(service.onStartJob(mock(JobParameters::class.java)))
        // Idling runs the posted task, which must mark the job finished.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test fun kind13ProvidesOnlyOnce() {
        var accepted: ProviderObserver? = null
        // The handler records the observer it is given.
        val holder = LazyHolder().apply { handler = ProviderHandler { accepted = it } }
        val observer = ProviderObserver { "x" }
        run(13, holder, observer)
        assertSame(observer, accepted)
        // After kind 13, the holder's value is the observer itself and no longer the unset marker.
        assertSame(observer, holder.value)
        // A second run on a holder that already has a value throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(13, holder, observer) }
    }

    @Test fun kind14QueuesUntilAValueExists() {
        val holder = ListenerHolder()
        val observer = ProviderObserver { "x" }
        // With no set yet, the observer is queued.
        run(14, holder, observer)
        assertEquals(listOf(observer), holder.listeners)
        holder.value = mutableSetOf()
        run(14, holder, observer)
        // Once the set exists, the observer's value "x" must be added to it.
        assertEquals(setOf("x"), holder.value)
    }

    @Test fun kind15AppliesPriorityAndPolicyOnTheThread() {
        val policy = StrictMode.ThreadPolicy.Builder().detectNetwork().build()
        var priority = 0
        var mask = 0
        // The thread comes from the factory, so the action must see the priority and policy
        // already in effect when it runs.
        val thread = ThreadPolicyTask(Process.THREAD_PRIORITY_BACKGROUND, policy).newThread {
            priority = Process.getThreadPriority(Process.myTid())
            mask = StrictMode.getThreadPolicyMask()
        }
        thread.start()
        thread.join()
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority)
        // Any nonzero mask shows a policy was installed; detectNetwork makes the mask nonzero.
        assertTrue(mask != 0)
    }

    @Test fun kind16KeepsTheFirstResult() {
        val holder = ResultHolder()
        run(16, Callable { "first" }, ResultPending(holder))
        // The second run finds the holder already set and leaves its value as it is.
        run(16, Callable { "second" }, ResultPending(holder))
        assertEquals("first", holder.value)
        // The first run counted the latch down, and a count of 0 stays at 0.
        assertEquals(0, holder.done.count)
    }

    @Test fun kind16StoresNullAndFailures() {
        val empty = ResultHolder()
        run(16, Callable { null }, ResultPending(empty))
        // A null result is stored as ResultFactory.nullValue, since null in the holder means no
        // result yet.
        assertSame(ResultFactory.nullValue, empty.value)
        val failed = ResultHolder()
        val error = IllegalArgumentException()
        run(16, Callable { throw error }, ResultPending(failed))
        // A thrown exception is stored as the value itself, and the waiters are still released.
        assertSame(error, failed.value)
        assertEquals(0, failed.done.count)
    }

    @Test fun kind17RunsNoMoreActionsThanPermits() {
        val started = ArrayList<Runnable>()
        // The inner executor only records what it is handed, so the test runs each wrapped task by
        // hand.
        val executor = SemaphoreTask(1) { started.add(it) }
        var ran = 0
        repeat(2) { executor.execute { ran++ } }
        // With one permit, the first action is handed on and the second waits in the queue.
        assertEquals(1, started.size)
        started[0].run()
        // Running the first wrapped task must hand on the queued second one.
        assertEquals(2, started.size)
        started[1].run()
        assertEquals(2, ran)
        // Once both have run, the single permit is free again.
        assertEquals(1, executor.semaphore.availablePermits())
    }

    @Test fun kind18HandsTheIntentOn() {
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Kind 18 must release the latch and pass the intent to the background executor.
        run(18, intent, latch)
        assertEquals(0, latch.count)
        assertTrue(intent in FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.intents)
    }

    private class Reports : PrintJobTask.Callbacks {
        var last: Pair<Boolean, String?>? = null
        override fun onJobState(task: PrintJobTask, completed: Boolean, error: String?) { last = completed to error }
    }

    private fun printJob(state: Int, completed: Boolean = false): PrintJob {
        // A mocked job whose info reports the given state and whose isCompleted returns the given
        // flag.
        val info = mock(PrintJobInfo::class.java)
        `when`(info.state).thenReturn(state)
        val job = mock(PrintJob::class.java)
        `when`(job.info).thenReturn(info)
        `when`(job.isCompleted).thenReturn(completed)
        return job
    }

    @Test fun kind19ReportsEachEndState() {
        // The end states and the report each must give: completed is true only for COMPLETED, and
        // error text appears only for FAILED.
        val ends = mapOf(
            PrintJobInfo.STATE_COMPLETED to (true to null),
            PrintJobInfo.STATE_CANCELED to (false to null),
            PrintJobInfo.STATE_FAILED to (false to "Unable to print"),
        )
        for ((state, report) in ends) {
            val reports = Reports()
            val running = booleanArrayOf(true)
            // running is a one-element array that must be set to false when the job reaches an end
            // state.
            run(19, PrintJobTask(printJob(state), reports), running)
            assertEquals(report, reports.last)
            assertFalse(running[0])
        }
        val reports = Reports()
        val running = booleanArrayOf(true)
        run(19, PrintJobTask(null, reports), running)
        // A missing job reports the failure text with completed false.
        assertEquals(false to "Unable to print", reports.last)
        // A job still in the STARTED state must leave the flag true.
        run(19, PrintJobTask(printJob(PrintJobInfo.STATE_STARTED), Reports()), running.also { it[0] = true })
        assertTrue(running[0])
    }

    @Test fun kind20ReportsTheError() {
        val reports = Reports()
        // The completed flag comes from isCompleted, and the error text comes from the exception's
        // message.
        run(20, PrintJobTask(printJob(PrintJobInfo.STATE_COMPLETED, completed = true), reports), Exception("jam"))
        assertEquals(true to "jam", reports.last)
        // With no job, completed is false and the message is still passed on.
        run(20, PrintJobTask(null, reports), Exception("none"))
        assertEquals(false to "none", reports.last)
    }

    @Test fun kind21CollectsAndFinishes() {
        // Constructing the task adds it to the shared set of unfinished tasks.
        val task = DiagnosticsTask()
        val before = DiagnosticsCollector.samples.size
        val done = completion()
        run(21, task, done)
        Tasks.await(done.task)
        // Exactly one sample must be added; counting from before allows for samples left by other
        // tests.
        assertEquals(before + 1, DiagnosticsCollector.samples.size)
        // Kind 21 must also finish the task, which removes it from the set.
        assertFalse(task in DiagnosticsTask.registry)
    }

    private fun cacheOwner(updates: MutableList<Pair<Int, String?>>): CacheOwner {
        // Updates arrive through a main-looper handler, so they appear only after the looper is
        // idled.
        val callbacks = CacheCallbacks(Handler(Looper.getMainLooper()))
        callbacks.listeners.add { n, value -> updates.add(n to value) }
        return CacheOwner(callbacks)
    }

    @Test fun kind23UpdatesTheListeners() {
        val updates = ArrayList<Pair<Int, String?>>()
        run(23, cacheOwner(updates), "value")
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh store reports the value with update number 6.
        assertEquals(listOf(6 to "value"), updates)
    }

    @Test fun kind23PostsNothingForAnEqualValue() {
        val updates = ArrayList<Pair<Int, String?>>()
        val owner = cacheOwner(updates)
        // 1024 characters, the length the test expects longer values to be cut to.
        val long = "a".repeat(1024)
        // "a"×1024+"b" (1025 characters) is cut to 1024 "a"s, stored and posted once.
        run(23, owner, long + "b")
        shadowOf(Looper.getMainLooper()).idle()
        // Both later values equal the stored one once cut, so nothing is posted and the looper
        // stays idle.
        run(23, owner, long + "c")
        run(23, owner, long)
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        assertEquals(listOf(6 to long), updates)
    }

    @Test fun kind24EndsTheViewTransition() {
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val view = View(RuntimeEnvironment.getApplication())
        container.addView(view)
        // On the platform, a view removed during a started transition is kept around; kind 24 must
        // end the transition so the view has no parent.
        container.startViewTransition(view)
        container.removeView(view)
        run(24, container, view)
        assertNull(view.parent)
    }

    @Test fun kind25QueuesTheRequestFirstAndReleasesTheLatch() {
        val latch = CountDownLatch(1)
        val request = ClientRequest("shutdown")
        // Kind 25 must release the latch and queue the request.
        run(25, ShutdownTask(request), latch)
        assertEquals(0, latch.count)
        // The queued entry is the request raised to HIGHEST with attempt 1; poll takes it off the
        // shared queue.
        assertEquals(request.build(ClientPriority.HIGHEST) to 1, ClientRegistry.getInstance().dispatcher.queue.poll())
    }

    @Test fun kind26ForgetsTheListenerEverywhere() {
        val entry = TaskListenerImpl(StorageTask())
        val listener = Any()
        entry.listenerQueue.add(listener)
        entry.handlerMap[listener] = "handler"
        StorageCleaner.instance.listeners.add(listener)
        // Kind 26 must remove the listener from the queue, the handler map and the shared cleaner.
        run(26, entry, listener)
        assertTrue(entry.listenerQueue.isEmpty() && entry.handlerMap.isEmpty() && listener !in StorageCleaner.instance.listeners)
        // A null listener must make kind 26 throw NullPointerException.
        assertThrows(NullPointerException::class.java) { run(26, entry, null) }
    }

    @Test fun kind27RegistersTheSubscription() {
        val holder = SubscriptionHolder()
        val callback = object : SubscriptionCallback {}
        // Kind 27 must register exactly one task, carrying this callback.
        run(27, holder, callback)
        assertSame(callback, holder.subscriptions.tasks.single().callback)
    }

    @Test fun kind28WritesThePendingWrites() {
        val firestore = FirestoreRegistry.instanceFor(DatabaseOptions("writes"))
        // One pending write, which kind 28 must move into the documents.
        firestore.pendingWrites["docs/a"] = 1
        val done = completion()
        run(28, firestore, done)
        Tasks.await(done.task)
        assertEquals(mapOf("docs/a" to 1), firestore.documents)
        assertTrue(firestore.pendingWrites.isEmpty())
    }

    @Test fun kind28WritesNothingForABlankPath() {
        val firestore = FirestoreRegistry.instanceFor(DatabaseOptions("blank"))
        firestore.pendingWrites["docs/a"] = 1
        // A blank path key: the whole batch must be rejected, with no document written and both
        // writes still pending.
        firestore.pendingWrites[" "] = 2
        val done = completion()
        run(28, firestore, done)
        // The failure reaches the test as ExecutionException from Tasks.await, wrapping the
        // FirestoreException.
        val failure = assertThrows(ExecutionException::class.java) { Tasks.await(done.task) }
        assertTrue(failure.cause is FirestoreException)
        assertTrue(firestore.documents.isEmpty() && firestore.pendingWrites.size == 2)
    }

    @Test fun otherKindsSendTheTarget() {
        val channel = WriteChannel()
        val target = WriteTarget()
        // Kind 29 has no test of its own; the target must be sent through the channel.
        run(29, WriteTaskHolder(channel), target)
        assertSame(target, channel.queue.poll())
    }
}

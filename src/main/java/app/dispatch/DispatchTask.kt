/*
 * Runs one small background action picked by an integer kind, casting the two constructor
 * arguments to whatever types that branch expects. A caller must pair each kind with matching
 * argument types, or the cast throws ClassCastException inside run(). Many branches resolve a
 * TaskCompletionSource or a CompletionHandle, turning caught exceptions into setException or
 * ErrorReporter.report instead of letting them escape. Several Firestore branches block the
 * running thread with Tasks.await, so run() must execute off the main thread. The private helpers
 * hold the longer bodies that run() delegates to for kinds 9, 13, 14, 23 and 26.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.os.Process
import android.os.StrictMode
import android.print.PrintJobInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.TaskListenerImpl
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import appcheck.AppCheckStorage
import appcheck.AppCheckToken
import appcheck.AppCheckTokenTask
import callback.SubscriptionCallback
import callback.SubscriptionTask
import cleanup.StorageCleaner
import clients.ClientRegistry
import concurrent.SemaphoreTask
import concurrent.ThreadPolicyTask
import config.CacheOwner
import config.ConfigDispatcher
import diagnostics.DiagnosticsCollector
import diagnostics.DiagnosticsTask
import errors.ErrorReporter
import holders.LazyHolder
import holders.ListenerHolder
import mapping.TokenTypeMapper
import network.ConnectionManager
import network.ConnectionTask
import printing.PrintJobTask
import priority.ClientPriority
import provider.ProviderHandler
import provider.ProviderObserver
import result.ResultFactory
import runner.BuildRunner
import store.DatabaseOptions
import store.FirestoreRegistry
import subscription.SubscriptionHolder
import text.StringLimiter
import worker.CacheUpdateTask
import worker.IntentDispatcher
import worker.ResultProvider
import write.FirestoreException
import write.WriteTarget
import write.WriteTaskHolder
import writer.FirestoreWriter

/**
 * Runs one of several small background actions, chosen by [kind], on the two objects it was built with.
 */
class DispatchTask(val kind: Int, val first: Any?, val second: Any?) : Runnable {

    /**
     * Waits for the instance to finish terminating before dropping it from
     * FirestoreRegistry.entries, so the map still holds the instance while termination is in
     * progress. Any failure, including from the await, goes to ErrorReporter.report with the
     * handle and is not rethrown.
     */
    private fun terminateFirestore() {
        val options = first as DatabaseOptions
        val handle = second as CompletionHandle
        try {
            val firestore = FirestoreRegistry.instanceFor(options)
            Tasks.await(firestore.terminate())
            val instances = FirestoreRegistry.entries
            // Removal is done under the map's own lock, the same lock kind 6 holds while
            // iterating, so the two never modify the map at the same time.
            synchronized(instances) {
                if (instances[firestore] != null) {
                    instances.remove(firestore)
                }
            }
            handle.complete(null)
            return
        } catch (e: Exception) {
            ErrorReporter.report(handle, e)
            return
        }
    }

    /**
     * Lets a value be provided a single time: the check against the LazyHolder.unset sentinel
     * throws on any later call.
     */
    private fun provideOnce() {
        val holder = first as LazyHolder
        val observer = second as ProviderObserver
        if (holder.value !== LazyHolder.unset) {
            throw IllegalStateException("provide() can be called only once.")
        }
        val handler: ProviderHandler?
        synchronized(holder) {
            handler = holder.handler
            holder.handler = null
            holder.value = observer
        }
        // The !! makes this throw NullPointerException if no handler had been stored.
        handler!!.accept(observer)
    }

    /**
     * While holder.value is still null, the observer is queued in listeners for later; once a
     * value set exists, the observer's current result is added to it directly. Both paths run
     * under the holder lock, so a value set installed at the same moment cannot cause the observer
     * to be lost.
     */
    private fun deliver() {
        val holder = first as ListenerHolder
        val observer = second as ProviderObserver
        synchronized(holder) {
            if (holder.value == null) {
                holder.listeners.add(observer)
            } else {
                holder.value!!.add(observer.get())
            }
        }
    }

    /**
     * Stores a new string in the cache and posts an update task only when the stored value
     * actually changes.
     */
    private fun updateCachedString() {
        val owner = first as CacheOwner
        val value = second as String
        val store = owner.cache.store
        // The value is passed through StringLimiter.limit with 1024 before it is compared, so the
        // comparison and the stored value both use the limited string.
        val limited = StringLimiter.limit(1024, value)
        val ref = store.markedValue
        synchronized(ref) {
            val reference = ref.reference
            // An equal value returns early, so no CacheUpdateTask is posted; for example, storing
            // "abc" twice posts only once.
            if (limited == reference) return
            ref.set(limited, true)
        }
        // The post happens outside the lock, after set(limited, true) has marked the reference.
        store.callbacks.queue.post(CacheUpdateTask(store, 6))
    }

    private fun removeStorageItem() {
        val entry = first as TaskListenerImpl
        val listener = second
        // A null listener throws NullPointerException here, before any lock is taken or any map is
        // changed.
        Preconditions.checkNotNull(listener)
        // The three removals share the task's syncObject, so other code locking it sees the
        // listener either fully registered or fully gone.
        synchronized(entry.task.syncObject) {
            entry.handlerMap.remove(listener)
            entry.listenerQueue.remove(listener)
            StorageCleaner.instance.release(listener)
            return
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                val registry = first as MetadataRegistry
                val completion = second as TaskCompletionSource<Any?>
                try {
                    // The instance state is reset before the shared static registry is cleared;
                    // the completion resolves with null only if both succeed.
                    registry.reset()
                    MetadataRegistry.registry.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
                return
            }
            1 -> {
                val task = first as AppCheckTokenTask
                val completion = second as TaskCompletionSource<Any?>
                val storage = task.storage
                val tag = AppCheckStorage.AppCheckConstants.tag
                val preferences = storage.preferences
                // Both preference entries must be present to rebuild a token; if either is null
                // the branch yields no token.
                val tokenType = preferences.get().getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val tokenValue = preferences.get().getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                val token: AppCheckToken? = run readToken@{
                    if (tokenType == null || tokenValue == null) {
                        null
                    } else {
                        try {
                            // The stored type string becomes 1 for DEFAULT_APP_CHECK_TOKEN and 2
                            // for UNKNOWN_APP_CHECK_TOKEN; any other string throws and is handled
                            // by the catch below.
                            val typeIndex = if (tokenType == "DEFAULT_APP_CHECK_TOKEN") {
                                1
                            } else if (tokenType == "UNKNOWN_APP_CHECK_TOKEN") {
                                2
                            } else {
                                throw IllegalArgumentException("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType.".plus(tokenType))
                            }
                            // The mapper's result picks the factory: 0 builds through
                            // fromFirstType and 1 through fromSecondType.
                            val ordinal = TokenTypeMapper.toIndex(typeIndex)
                            if (ordinal == 0) {
                                return@readToken AppCheckToken.fromFirstType(tokenValue)
                            }
                            if (ordinal == 1) {
                                return@readToken AppCheckToken.fromSecondType(tokenValue)
                            }
                        } catch (e: IllegalArgumentException) {
                            Log.e(tag, StringBuilder("Failed to parse TokenType of stored token  with type [").append(tokenType).append("] with exception: ").append(e.message).toString(), null)
                            // After a parse failure, both stored keys are removed, so the next
                            // read finds nothing instead of failing on the same bad type again.
                            preferences.get().edit().remove("com.google.firebase.appcheck.APP_CHECK_TOKEN").remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
                            return@readToken null
                        }
                        // Reached only when the mapper returns a value other than 0 or 1; the
                        // result is then no token.
                        Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                        null
                    }
                }
                // A null token leaves any token already on the task untouched.
                if (token != null) {
                    task.token = token
                }
                // The completion always resolves with null, so callers learn whether a token was
                // loaded only by reading task.token.
                completion.setResult(null)
                return
            }
            2 -> {
                val name = first as String
                val completion = second as TaskCompletionSource<Any?>
                try {
                    val runner = BuildRunner.create(name)
                    try {
                        // An IllegalStateException from start() is swallowed and still counts as
                        // success; failures from create() or other exceptions from start() go to
                        // setException.
                        runner.start()
                    } catch (ignored: IllegalStateException) {
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
                return
            }
            3 -> {
                val options = first as DatabaseOptions
                val handle = second as CompletionHandle
                try {
                    // The call blocks until the returned task finishes, then resolves the handle;
                    // any failure, including from the await, is reported.
                    Tasks.await(FirestoreRegistry.instanceFor(options).a())
                    handle.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.report(handle, e)
                }
                return
            }
            4 -> {
                val options = first as DatabaseOptions
                val handle = second as CompletionHandle
                try {
                    val connection = FirestoreRegistry.instanceFor(options).client
                    val task: Task<*>
                    // prepare, ensureConnected and submit run as one step under the connection's
                    // lock, but the await below is outside it, so the lock is not held while
                    // blocking.
                    synchronized(connection) {
                        connection.prepare()
                        val manager = connection.manager as ConnectionManager
                        manager.ensureConnected()
                        // This branch submits ConnectionTask with code 2; kind 7 follows the same
                        // sequence with code 1.
                        task = manager.executor.submit(ConnectionTask(manager, 2))
                    }
                    Tasks.await(task)
                    handle.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.report(handle, e)
                }
                return
            }
            5 -> {
                val enabled = first as Boolean
                val handle = second as CompletionHandle
                try {
                    // Maps the flag to a mode number: true sets mode 1 and false sets mode 2.
                    if (enabled) {
                        ErrorReporter.mode = 1
                    } else {
                        ErrorReporter.mode = 2
                    }
                    handle.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.report(handle, e)
                }
                return
            }
            6 -> {
                val registry = first as FirestoreRegistry
                val completion = second as TaskCompletionSource<Any?>
                try {
                    val instances = FirestoreRegistry.entries
                    // The lock on entries is held across every terminate await, so no other code
                    // locking the map can change it during the loop.
                    synchronized(instances) {
                        // Iterates over a copy, since each terminated instance is removed from the map.
                        for (entry in ArrayList(instances.entries)) {
                            val key = entry.key
                            Tasks.await(key.terminate())
                            val current = FirestoreRegistry.entries
                            synchronized(current) {
                                if (current[key] != null) {
                                    current.remove(key)
                                }
                            }
                        }
                    }
                    // releaseAll runs only after every entry has terminated; an exception from any
                    // entry skips it and goes to setException.
                    registry.releaseAll()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
                return
            }
            7 -> {
                val options = first as DatabaseOptions
                val handle = second as CompletionHandle
                try {
                    val connection = FirestoreRegistry.instanceFor(options).client
                    val task: Task<*>
                    synchronized(connection) {
                        connection.prepare()
                        val manager = connection.manager as ConnectionManager
                        manager.ensureConnected()
                        task = manager.executor.submit(ConnectionTask(manager, 1))
                    }
                    Tasks.await(task)
                    handle.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.report(handle, e)
                }
                return
            }
            8 -> {
                val options = first as DatabaseOptions
                val handle = second as CompletionHandle
                try {
                    // As with kind 3, this blocks until the returned task finishes before
                    // resolving the handle.
                    Tasks.await(FirestoreRegistry.instanceFor(options).l())
                    handle.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.report(handle, e)
                }
                return
            }
            9 -> {
                terminateFirestore()
                return
            }
            10 -> {
                (first as IntentDispatcher).dispatch(second as Intent)
                return
            }
            11 -> {
                val provider = first as ResultProvider
                val completion = second as TaskCompletionSource<Any?>
                try {
                    // A value or exception from provide() is passed straight into the completion.
                    completion.setResult(provider.provide())
                } catch (e: Exception) {
                    completion.setException(e)
                }
                return
            }
            12 -> {
                val service = first as JobInfoSchedulerService
                val params = second as JobParameters
                // Passing false to jobFinished tells the scheduler that the job does not need to
                // be rescheduled.
                service.jobFinished(params, false)
                return
            }
            13 -> {
                provideOnce()
                return
            }
            14 -> {
                deliver()
                return
            }
            15 -> {
                val task = first as ThreadPolicyTask
                val action = second as Runnable
                // Priority and policy are applied to the thread running this action; a null policy
                // leaves the thread's current StrictMode policy in place.
                Process.setThreadPriority(task.priority)
                val policy = task.policy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                action.run()
                return
            }
            16 -> {
                val callable = first as Callable<*>
                val pending = second as ResultPending
                try {
                    val value = callable.call()
                    val holder = pending.holder
                    // A null result is replaced with ResultFactory.nullValue because null in the
                    // holder means no result yet; otherwise compareAndSet could not tell the two
                    // apart.
                    val result = if (value == null) ResultFactory.nullValue else value
                    // Only the first compareAndSet from null succeeds, so finish is called at most
                    // once even if a result is already in place.
                    if (ResultFactory.updater.compareAndSet(holder, null, result)) {
                        ResultFactory.finish(holder)
                    }
                } catch (e: Exception) {
                    // Exceptions from call() are handed to pending.fail and do not reach the
                    // caller of run().
                    pending.fail(e)
                }
                return
            }
            17 -> {
                val task = first as SemaphoreTask
                val action = second as Runnable
                val semaphore = task.semaphore
                try {
                    action.run()
                } finally {
                    semaphore.release()
                    task.signal()
                }
                return
            }
            18 -> {
                val intent = first as Intent
                val latch = second as CountDownLatch
                // The intent and latch are passed on unchanged; this branch does not count down
                // the latch itself.
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, latch)
                return
            }
            19 -> {
                val task = first as PrintJobTask
                val running = second as BooleanArray
                val callbacks = task.callbacks
                val job = task.job
                // A missing job is treated as failed, which reports "Unable to print".
                val state = if (job == null) PrintJobInfo.STATE_FAILED else job.info.state
                // Completed, canceled and failed end the job and clear running[0]; any other state
                // leaves it set so polling goes on.
                if (state == PrintJobInfo.STATE_COMPLETED) {
                    // Success is reported as true only for a completed job; canceled passes false
                    // with no message.
                    callbacks.onJobState(task, true, null)
                    running[0] = false
                } else if (state == PrintJobInfo.STATE_CANCELED) {
                    callbacks.onJobState(task, false, null)
                    running[0] = false
                } else if (state == PrintJobInfo.STATE_FAILED) {
                    callbacks.onJobState(task, false, "Unable to print")
                    running[0] = false
                }
                return
            }
            20 -> {
                val task = first as PrintJobTask
                val error = second as Exception
                val callbacks = task.callbacks
                val job = task.job
                // Reports the exception's message together with whether the job exists and has
                // completed, so a missing job is reported as not completed.
                callbacks.onJobState(task, job != null && job.isCompleted, error.message)
                return
            }
            21 -> {
                val task = first as DiagnosticsTask
                val completion = second as TaskCompletionSource<Any?>
                // The completion resolves only after collection returns, and finish runs after it,
                // so anyone waiting on the completion may run before finish.
                DiagnosticsCollector.collect()
                completion.setResult(null)
                task.finish()
                return
            }
            22 -> {
                (first as ConfigDispatcher).update(second as String, false)
                return
            }
            23 -> {
                updateCachedString()
                return
            }
            24 -> {
                val container = first as ViewGroup
                // Tells the container that the removal transition for this view has ended.
                container.endViewTransition(second as View)
                return
            }
            25 -> {
                val task = first as ShutdownTask
                val latch = second as CountDownLatch
                try {
                    val holder = task.holder
                    val priority = ClientPriority.HIGHEST
                    // The request is rebuilt with the highest priority before it is enqueued with
                    // code 1.
                    val prioritized = holder.request.build(priority)
                    ClientRegistry.getInstance().dispatcher.enqueue(prioritized, 1)
                } catch (e: Exception) {
                }
                // The countdown sits after the try, so a waiting thread is released whether or not
                // the enqueue threw; those exceptions are dropped.
                latch.countDown()
                return
            }
            26 -> {
                removeStorageItem()
                return
            }
            27 -> {
                val holder = first as SubscriptionHolder
                val callback = second as SubscriptionCallback
                // Wraps the callback and holder into a SubscriptionTask and registers it on the
                // holder's subscriptions.
                holder.subscriptions.register(SubscriptionTask(callback, holder))
                return
            }
            28 -> {
                val firestore = first as FirebaseFirestore
                val completion = second as TaskCompletionSource<Any?>
                try {
                    // Only FirestoreException is caught here; any other exception from writeAll
                    // leaves run() and the completion stays unresolved.
                    FirestoreWriter.writeAll(firestore.documents, firestore.pendingWrites, firestore.databaseName)
                    completion.setResult(null)
                } catch (e: FirestoreException) {
                    completion.setException(e)
                }
                return
            }
            else -> {
                // Every kind not matched above, including negative values, lands here and must be
                // built with a WriteTaskHolder and a WriteTarget.
                val holder = first as WriteTaskHolder
                val target = second as WriteTarget
                holder.channelHolder.channel.send(target)
                return
            }
        }
    }
}

/*
 * Robolectric tests for the in-memory DataStoreImpl and for a window-layout flow, run from
 * runBlocking. Small helpers wrap one-argument lambdas as the two-argument CPS blocks the store
 * takes, call its CPS updateData from suspend code, and return the message of an expected
 * exception. The store tests check that migrations run once and are retried after a failure, that
 * updates reach a live collector until the scope's job completes, and that a failed scope's cause
 * reaches callers. The last test checks that layouts arrive in order and the listener is removed
 * once collection stops.
 */
package app.flow

import android.app.Activity
import h4.callCps
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import u0.DataStoreImpl
import w4.JobSupport

@RunWith(RobolectricTestRunner::class)
class SuspendCollectorTest {
    /**
     * The second argument, the continuation, is dropped, so body must return its value at once and
     * the block never suspends.
     */
    private fun block(body: (Any?) -> Any?) = { value: Any?, _: Any? -> body(value) }

    /**
     * callCps passes the current continuation to updateData, so the update's result, for example
     * the new value, becomes this call's return value.
     */
    private suspend fun update(store: DataStoreImpl, transform: (Any?) -> Any?) = callCps { store.updateData(block(transform), it) }

    /**
     * Runs body to the end on this thread; the test fails unless an exception of exactly this type
     * comes out.
     */
    private fun <T : Throwable> failure(type: Class<T>, body: suspend () -> Unit) = assertThrows(type) { runBlocking { body() } }.message

    @Test
    fun readingRunsTheMigrationsOnce() = runBlocking {
        val runs = AtomicInteger()
        // Starting from 1, the first migration gives 1 + 10 = 11 and the second 11 * 2 = 22; runs
        // counts calls of the first.
        val store = DataStoreImpl(CoroutineScope(JobSupport(true)), 1, listOf(block { runs.incrementAndGet(); it as Int + 10 }, block { it as Int * 2 }))
        assertEquals(22, store.data.first())
        assertEquals(22, store.data.first())
        // Both reads gave 22, yet the first migration ran once, so the second read reused the
        // result of the first.
        assertEquals(1, runs.get())
    }

    @Test
    fun failedSetUpIsRetriedByTheNextRead() = runBlocking {
        val runs = AtomicInteger()
        // The only migration throws on its first call and returns its input unchanged after that.
        val store = DataStoreImpl(CoroutineScope(JobSupport(true)), "kept", listOf(block { if (runs.incrementAndGet() == 1) error("once") else it }))
        assertEquals("once", failure(IllegalStateException::class.java) { store.data.first() })
        // The failed set-up is not kept: this read runs the migration again and now gets the
        // initial value through.
        assertEquals("kept", store.data.first())
    }

    @Test
    fun updatesReachCollectorsUntilTheScopeCompletes() = runBlocking {
        val job = JobSupport(true)
        val store = DataStoreImpl(CoroutineScope(job), 0, emptyList())
        val seen = Channel<Any?>(Channel.UNLIMITED)
        withTimeout(10_000) {
            // Collects on another thread and forwards each value to the unlimited channel, so the
            // test can wait for each emission in turn.
            val collecting = launch(Dispatchers.Default) { store.data.collect { seen.send(it) } }
            // A collector first sees the current value, here the initial 0, before any update.
            assertEquals(0, seen.receive())
            // update returns the transformed value, 0 + 1 = 1, and the collector is expected to
            // receive the same value next.
            assertEquals(1, update(store) { it as Int + 1 })
            assertEquals(1, seen.receive())
            assertEquals(2, update(store) { it as Int + 1 })
            assertEquals(2, seen.receive())
            // A throwing transform passes its exception to the caller and leaves the data at 2, as
            // the next read confirms.
            assertEquals("bad", failure(IllegalArgumentException::class.java) { update(store) { throw IllegalArgumentException("bad") } })
            assertEquals(2, store.data.first())
            // Completing the scope's job is expected to end the running collection; join waits for
            // that within the timeout.
            job.complete(Unit)
            collecting.join()
            // After a normal completion an update fails with the closed-channel message rather
            // than running its transform.
            assertEquals("Channel was closed normally", failure(ClosedSendChannelException::class.java) { update(store) { it } })
            // A new collection now ends at once with no values, not even the last value 2.
            assertEquals(emptyList<Any?>(), store.data.toList())
        }
    }

    @Test
    fun updateAfterTheScopeFailedThrowsItsCause() = runBlocking {
        val job = JobSupport(true)
        val store = DataStoreImpl(CoroutineScope(job), 0, emptyList())
        // Completing the job with a Failure marks the scope as failed with that exception.
        job.complete(a.Failure(IllegalStateException("scope failed")))
        // The update is expected to throw the scope's own cause, not a closed-channel exception.
        assertEquals("scope failed", failure(IllegalStateException::class.java) { update(store) { it } })
    }

    @Test
    fun windowLayoutsFlowUntilCollectionStops() = runBlocking {
        // setup() drives the activity through creation to the resumed state; the backend keys
        // stored layouts by this activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val backend = v1.WindowBackend()
        val layouts = withTimeout(10_000) {
            // The first value is the empty layout delivered on registration; seeing it, the test
            // reports a fold layout, and take(2) stops collecting after that second value.
            u1.WindowInfoTrackerImpl(backend).windowLayoutInfo(activity).onEach { if (it == emptyList<Any>()) backend.report(activity, listOf("fold")) }.take(2).toList()
        }
        assertEquals(listOf(emptyList<Any>(), listOf("fold")), layouts)
        // Stopping collection is expected to unregister the flow's listener, leaving the backend
        // with none.
        assertTrue(backend.listeners.isEmpty())
    }
}

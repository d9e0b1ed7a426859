/*
 * Runs one of four suspending bodies as a state machine, with mode fixed by the constructor: mode
 * 0 starts a producer coroutine over an a5.CallbackFlowBuilder and emits everything from its
 * channel to a collector; mode 1 reads a DataStoreImpl's state, emits it, and then collects the
 * store's in-memory updates; mode 2 queues an UpdateMessage for the store's write actor and awaits
 * its acknowledgement; mode 3 registers a layout listener for an Activity until the producer
 * channel closes. create builds a fresh instance with the same mode and puts its argument in
 * result, and invoke calls create and then invokeSuspend. On every resume, label picks the branch,
 * and a failure carried in the resumed value is rethrown first.
 */
package app.flow

import android.app.Activity

import app.fragment.FragmentStore

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow

import u0.DataStoreImpl
import u0.Final
import u0.ReadException
import u0.State
import u0.UnInitialized
import u0.UpdateMessage

import w4.Builders

// Body shared by several suspending blocks; mode picks which one runs.
class SuspendCollector : h4.SuspendLambda, (Any?, Any?) -> Any? {
    /**
     * Resume point of the state machine. It is 0 before the first step and is then set just before
     * each suspending call. Any value the current mode does not handle throws
     * IllegalStateException.
     */
    var label: Int = 0
    /**
     * Holds the argument handed to create (a CoroutineScope, z4.Collector or y4.ProducerScope)
     * until the body casts it. Mode 1 also reads it back after a suspension and clears it before
     * its last collect.
     */
    var result: Any? = null
    val mode: Int
    /**
     * Mode 0 keeps the collector here, mode 2 the store and mode 3 the tracker. Mode 1 starts with
     * it null and stores the emitted Data in it, so the Data survives a suspension.
     */
    var owner: Any? = null
    /**
     * Mode 0 keeps the flow builder here, modes 1 and 2 the store or update block, and mode 3 the
     * Activity.
     */
    val target: Any?

    constructor(owner: Any?, target: Any?, completion: Continuation<Any?>?, mode: Int) : super(2, completion) {
        this.mode = mode
        this.owner = owner
        this.target = target
    }

    /**
     * Mode 1 keeps the store in target, so owner stays free to hold the Data it later emits.
     */
    constructor(store: DataStoreImpl, completion: Continuation<Any?>?) : super(2, completion) {
        mode = 1
        this.target = store
    }

    /**
     * Mode 2 keeps the store in owner and the update block in target.
     */
    constructor(store: DataStoreImpl, block: (Any?, Any?) -> Any?, completion: Continuation<Any?>?) : super(2, completion) {
        mode = 2
        this.owner = store
        this.target = block
    }

    /**
     * Each call returns a new instance, so every invocation has its own label and fields. The
     * casts fail with ClassCastException if the fields do not hold the types this mode expects.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return when (mode) {
            0 -> SuspendCollector(owner as z4.Collector, target as a5.CallbackFlowBuilder, completion, 0)
            1 -> SuspendCollector(target as DataStoreImpl, completion)
            2 -> SuspendCollector(owner as DataStoreImpl, target as (Any?, Any?) -> Any?, completion)
            else -> SuspendCollector(owner as u1.WindowInfoTrackerImpl, target as Activity, completion, 3)
        }.apply { result = value }
    }

    /**
     * completion is typed Any? to fit the two-argument function type and is cast back to
     * Continuation here.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return when (mode) {
            0 -> (create(completion as Continuation<Any?>, value as CoroutineScope) as SuspendCollector).invokeSuspend(Unit)
            1 -> (create(completion as Continuation<Any?>, value as z4.Collector) as SuspendCollector).invokeSuspend(Unit)
            2 -> (create(completion as Continuation<Any?>, value as CoroutineScope) as SuspendCollector).invokeSuspend(Unit)
            else -> (create(completion as Continuation<Any?>, value as y4.ProducerScope) as SuspendCollector).invokeSuspend(Unit)
        }
    }

    override fun invokeSuspend(value: Any?): Any? {
        return when (mode) {
            0 -> invokeMode0(value)
            1 -> invokeMode1(value)
            2 -> invokeMode2(value)
            else -> invokeMode3(value)
        }
    }

    /**
     * Label 1 means emitAllImpl suspended earlier; after rethrowing any failure, the resume simply
     * returns Unit.
     */
    private fun invokeMode0(value: Any?): Any? {
        var outcome: Any? = Unit
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            a.Failure.throwOnFailure(value)
        } else {
            a.Failure.throwOnFailure(value)
            val scope = result as CoroutineScope
            val collector = owner as z4.Collector
            val flow = target as a5.CallbackFlowBuilder
            val context = flow.context
            val capacity = flow.capacity
            // -3 is replaced by Channel.BUFFERED before the channel is created; any other capacity
            // passes unchanged.
            val requested = if (capacity == -3) Channel.BUFFERED else capacity
            val overflow = flow.onBufferOverflow
            val block = a5.SuspendBlock(flow, null, 0)
            // The producer coroutine below is built over this channel and runs block.
            val channel = y4.Channels.create(requested, overflow, 4)
            // Merges the caller scope's context with the flow's own context before a dispatcher is
            // considered.
            val combined = Builders.newCoroutineContext(scope.coroutineContext, context, true)
            val dispatcher: CoroutineContext = Dispatchers.Default
            // The default dispatcher is added only when the combined context is not already it and has
            // no ContinuationInterceptor.
            val producerContext = if (combined !== dispatcher && combined[ContinuationInterceptor] == null) combined + dispatcher else combined
            val producer = y4.ProducerCoroutine(producerContext, channel)
            // With ATOMIC start, the producer's block begins running even if the coroutine is
            // cancelled before it is dispatched.
            producer.start(CoroutineStart.ATOMIC, producer, block)
            // label is set before emitAllImpl, so a resume after its suspension lands in the label
            // 1 branch.
            label = 1
            val emitted = z4.Channels.emitAllImpl(collector, producer, true, this)
            val suspended = COROUTINE_SUSPENDED
            if (emitted === suspended) {
                outcome = suspended
            }
        }
        return outcome
    }

    /**
     * Label 0 reads the state; label 1 resumes after that read; label 2 resumes after the first
     * emit; label 3 resumes after the final collect and just returns Unit.
     */
    private fun invokeMode1(value: Any?): Any? {
        var current = value
        val store = target as DataStoreImpl
        val done: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        val state: State
        val collector: z4.Collector
        // Before emit suspended, the emitted Data and the collector were saved in owner and
        // result, so they are restored here.
        if (label == 2) {
            state = owner as u0.Data
            collector = result as z4.Collector
            a.Failure.throwOnFailure(current)
        } else {
            when (label) {
                0 -> {
                    a.Failure.throwOnFailure(current)
                    collector = result as z4.Collector
                    label = 1
                    // withContext runs u0.ReadState in the store scope's context. Its result,
                    // returned now or on a resume at label 1, is the starting State.
                    val read = Builders.withContext(store.scope.coroutineContext, u0.ReadState(store, null, 2), this)
                    if (read === suspended) {
                        return suspended
                    }
                    current = read
                }
                1 -> {
                    collector = result as z4.Collector
                    a.Failure.throwOnFailure(current)
                }
                3 -> {
                    a.Failure.throwOnFailure(current)
                    return done
                }
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            // For example, a read that returns Final emits nothing and returns Unit. A read that
            // returns Data emits its value and carries that Data into the filter chain below.
            state = current as State
            if (state is u0.Data) {
                // Emit the value that was just read before following later updates.
                val data = state.value
                // owner is set before emit, so the state survives if emit suspends.
                owner = state
                label = 2
                if (collector.emit(data, this) === suspended) {
                    return suspended
                }
            } else {
                if (state is UnInitialized) {
                    // UnInitialized is always treated as an internal error, ReadException rethrows its stored
                    // cause, and Final ends the flow without emitting.
                    throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                if (state is ReadException) {
                    throw state.readException
                }
                if (state is Final) {
                    return done
                }
            }
        }
        // Later updates are read, passed through u0.NotFinal(2, null), then filtered with the state
        // emitted above.
        val updates = store.inMemoryCache.flow as MutableStateFlow<*>
        // Control reaches here after a Data emit, or for a State that matches none of the four
        // checked types.
        val reader = u0.ReadState(store, null, 0)
        val mapped = s.FlowOperator(12, reader, updates)
        val skipper = u0.NotFinal(2, null)
        val trimmed = s.FlowOperator(14, mapped, skipper)
        val filter = u0.SameState(state, null, 0)
        val filtered = s.FlowOperator(13, trimmed, filter)
        val wrapped = a1.DataFlow(22, filtered)
        val onDone = u0.OnCollectionEnd(store, null)
        val combined = z4.OnCompletionFlow(wrapped, onDone)
        // result and owner are cleared because label 3's branch never reads them again.
        result = null
        owner = null
        label = 3
        // A collector of type z4.ThrowingCollector carries a throwable and is never collected into.
        if (collector is z4.ThrowingCollector) {
            throw collector.exception
        }
        // The body returns Unit when collect completes without suspending. Otherwise it returns
        // COROUTINE_SUSPENDED and later resumes at label 3.
        val collected = combined.collect(collector, this)
        if (collected !== suspended) {
            return done
        }
        return suspended
    }

    /**
     * The value that ack is completed with becomes the result, whether it is returned at once or
     * after a resume at label 1.
     */
    private fun invokeMode2(value: Any?): Any? {
        val store = owner as DataStoreImpl
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            a.Failure.throwOnFailure(value)
            return value
        }
        a.Failure.throwOnFailure(value)
        val scope = result as CoroutineScope
        // ack is created without a parent job; the actor resumes this body by completing it.
        val ack = w4.CompletableDeferredImpl(true)
        ack.initParentJob(null)
        // The state current at send time is captured and travels inside the message.
        val current: State = store.inMemoryCache.currentState
        val message = UpdateMessage(target as (Any?, Any?) -> Any?, ack, current, scope.coroutineContext)
        val shared: FragmentStore = store.writeActor
        // This channel was created with Channel.UNLIMITED in FragmentStore. Closed rethrows the
        // close cause, or ClosedSendChannelException when the channel has none; Failed becomes an
        // IllegalStateException.
        val sent = (shared.backStack as y4.BufferedChannel).trySend(message)
        if (sent is y4.Closed) {
            val cause = sent.cause
            throw cause ?: ClosedSendChannelException("Channel was closed normally")
        }
        if (sent is y4.Failed) {
            throw IllegalStateException("Check failed.")
        }
        // Start the consumer only when the queue was idle.
        if ((shared.host as AtomicInteger).getAndIncrement() == 0) {
            // getAndIncrement returns the previous count. For example, with the counter at 0 the
            // sender launches the consumer, and a second sender that sees 1 does not.
            Builders.launch(shared.added as CoroutineScope, a5.SuspendBlock(shared, null, 7))
        }
        label = 1
        // Returns either COROUTINE_SUSPENDED or the acknowledged value.
        return ack.awaitInternal(this)
    }

    private fun invokeMode3(value: Any?): Any? {
        val tracker = owner as u1.WindowInfoTrackerImpl
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            a.Failure.throwOnFailure(value)
            return Unit
        }
        a.Failure.throwOnFailure(value)
        val channel = result as y4.ProducerScope
        // The listener is given the producer channel it reports into.
        val listener = h3.LayoutListener(1, channel)
        val activity = target as Activity
        // Passing Runnable::run as the executor runs each callback on the thread that delivers it.
        tracker.backend.registerLayoutChangeCallback(activity, Runnable::run, listener)
        val onClose = u1.Unregister(0, tracker, listener)
        label = 1
        // awaitClose suspends until the channel closes or is cancelled, then runs onClose, which
        // is built from the tracker and the listener.
        if (y4.Channels.awaitClose(channel, onClose, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }
}

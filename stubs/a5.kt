// Replaces the coroutines library's channel flow and the suspending blocks that feed it and the data store's actor.
package a5

import app.flow.SuspendCollector
import app.fragment.FragmentStore
import h4.callCps
import h4.startCps
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class CallbackFlowBuilder(val block: (Any?, Any?) -> Any?) : Flow<Any?> {
    val context: CoroutineContext = EmptyCoroutineContext
    val capacity = -3
    val onBufferOverflow = BufferOverflow.SUSPEND

    override suspend fun collect(collector: FlowCollector<Any?>) {
        coroutineScope {
            callCps { SuspendCollector(z4.collectorOf(collector), this@CallbackFlowBuilder, null, 0)(this, it) }
        }
    }
}

class SuspendBlock(private val owner: Any?, completion: Continuation<Any?>?, private val mode: Int) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? = when (mode) {
        0 -> (owner as CallbackFlowBuilder).block(value, completion)
        7 -> startCps(completion) {
            val actor = owner as FragmentStore
            val queue = (actor.backStack as y4.BufferedChannel).channel
            val queued = actor.host as AtomicInteger
            do {
                val message = queue.receive()
                callCps { (actor.active as (Any?, Any?) -> Any?)(message, it) }
            } while (queued.decrementAndGet() != 0)
        }
        // The data store's update handler.
        else -> startCps(completion) {
            val store = owner as u0.DataStoreImpl
            val message = value as u0.UpdateMessage
            message.ack.complete(
                try {
                    store.initializer.collectSafely()
                    val current = (store.inMemoryCache.currentState as u0.Data).value
                    // The new value is always kept in memory and put in the cache, even when it
                    // equals the current one; the data store writes through its serializer, and
                    // only when the transformed value differs from the current one.
                    val updated = withContext(message.context) { callCps { message.transform(current, it) } }
                    store.stored = updated
                    store.inMemoryCache.tryUpdate(u0.Data(updated))
                    updated
                } catch (failure: Throwable) {
                    a.Failure(failure)
                }
            )
        }
    }
}

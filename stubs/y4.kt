// Replaces the coroutines library's channels and producers, over kotlinx-coroutines.
package y4

import h4.callCps
import h4.startCps
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BufferedChannel(val channel: Channel<Any?>) {
    fun trySend(element: Any?): Any {
        val sent = channel.trySend(element)
        return when {
            sent.isSuccess -> Unit
            // kotlinx reports a normal close as its own exception; that is no cause.
            sent.isClosed -> Closed(sent.exceptionOrNull()?.takeUnless { it is ClosedSendChannelException })
            else -> Failed()
        }
    }
}

class Closed(val cause: Throwable?)

class Failed

object Channels {
    fun create(capacity: Int, overflow: BufferOverflow?, defaults: Int) = BufferedChannel(Channel(capacity, overflow ?: BufferOverflow.SUSPEND))

    fun awaitClose(scope: ProducerScope, block: () -> Unit, completion: Continuation<Any?>): Any? = startCps(completion) {
        try {
            suspendCancellableCoroutine<Unit> { waiter -> scope.channel.channel.invokeOnClose { waiter.resume(Unit) } }
        } finally {
            block()
        }
    }
}

open class ProducerScope(val channel: BufferedChannel)

class ProducerCoroutine(private val context: CoroutineContext, channel: BufferedChannel) : ProducerScope(channel) {
    fun start(start: CoroutineStart, receiver: Any?, block: (Any?, Any?) -> Any?) {
        CoroutineScope(context).launch(start = start) {
            val outcome = runCatching { callCps { block(receiver, it) } }
            channel.channel.close(outcome.exceptionOrNull())
            outcome.getOrThrow()
        }
    }
}

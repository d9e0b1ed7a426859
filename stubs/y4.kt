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

class c_2(val channel: Channel<Any?>) {
    fun trySend(element: Any?): Any {
        val sent = channel.trySend(element)
        return when {
            sent.isSuccess -> Unit
            // kotlinx reports a normal close as its own exception; that is no cause.
            sent.isClosed -> h_2(sent.exceptionOrNull()?.takeUnless { it is ClosedSendChannelException })
            else -> i_2()
        }
    }
}

class h_2(val cause: Throwable?)

class i_2

object j_2 {
    fun a(capacity: Int, overflow: BufferOverflow?, defaults: Int) = c_2(Channel(capacity, overflow ?: BufferOverflow.SUSPEND))

    fun awaitClose(scope: q_2, block: () -> Unit, completion: Continuation<Any?>): Any? = startCps(completion) {
        try {
            suspendCancellableCoroutine<Unit> { waiter -> scope.channel.channel.invokeOnClose { waiter.resume(Unit) } }
        } finally {
            block()
        }
    }
}

open class q_2(val channel: c_2)

class p_2(private val context: CoroutineContext, channel: c_2) : q_2(channel) {
    fun start(start: CoroutineStart, receiver: Any?, block: (Any?, Any?) -> Any?) {
        CoroutineScope(context).launch(start = start) {
            val outcome = runCatching { callCps { block(receiver, it) } }
            channel.channel.close(outcome.exceptionOrNull())
            outcome.getOrThrow()
        }
    }
}

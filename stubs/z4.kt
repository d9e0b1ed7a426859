// Replaces the coroutines library's flows and collectors, over kotlinx-coroutines.
package z4

import h4.callCps
import h4.startCps
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

fun interface Collector {
    fun emit(value: Any?, completion: Continuation<Any?>): Any?
}

class ThrowingCollector(val exception: Throwable) : Collector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = throw exception
}

// The z4.Collector that emits into a kotlinx collector.
fun collectorOf(collector: FlowCollector<Any?>) = Collector { value, completion -> startCps(completion) { collector.emit(value) } }

// Flow whose collection runs block with the collector.
class BlockFlow(block: (Any?, Any?) -> Any?) : Flow<Any?> by flow({ callCps { block(collectorOf(this), it) } })

class OnCompletionFlow(upstream: Flow<Any?>, action: (Any?, Any?) -> Any?) : Flow<Any?> by upstream.onCompletion({ cause -> callCps { action(cause, it) } }) {
    fun collect(collector: Collector, completion: Continuation<Any?>): Any? = startCps(completion) {
        collect { value -> callCps { collector.emit(value, it) } }
    }
}

object Channels {
    fun emitAllImpl(collector: Collector, producer: y4.ProducerScope, consume: Boolean, completion: Continuation<Any?>): Any? = startCps(completion) {
        val channel = producer.channel.channel
        try {
            for (value in channel) callCps { collector.emit(value, it) }
        } finally {
            if (consume) channel.cancel()
        }
    }
}

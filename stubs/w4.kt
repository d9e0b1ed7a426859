// Replaces the coroutines library's context helpers, builders and jobs, over kotlinx-coroutines.
package w4

import h4.callCps
import h4.startCps
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Builders {
    fun newCoroutineContext(context: CoroutineContext, added: CoroutineContext, isNew: Boolean) = context + added

    fun withContext(context: CoroutineContext, block: (Any?, Any?) -> Any?, completion: Any?): Any? = startCps(completion) {
        withContext(context) { callCps { block(this, it) } }
    }

    fun launch(scope: CoroutineScope, block: (Any?, Any?) -> Any?) {
        scope.launch { callCps { block(scope, it) } }
    }
}

interface Job {
    companion object Key : CoroutineContext.Key<JobSupport>
}

class Incomplete {
    val waiters = ArrayList<(Any?) -> Unit>()
}

open class JobSupport(active: Boolean) : CoroutineContext.Element, Job {
    // An Incomplete until complete, then the outcome (an a.Failure for a failure).
    @Volatile
    @JvmField
    var state: Any? = Incomplete()

    override val key: CoroutineContext.Key<*>
        get() = Job

    // No job here has a parent.
    fun initParentJob(parent: Job?) {}

    /**
     * The stub ignores onCancelling and runs the handler only at complete, whereas in kotlinx a
     * handler registered with onCancelling true runs as soon as the job starts cancelling.
     */
    fun invokeOnCompletion(onCancelling: Boolean, handler: InvokeOnCompletion) {
        val run = { outcome: Any? -> handler.invoke((outcome as? a.Failure)?.exception) }
        val current = enqueue(run)
        if (current !is Incomplete) run(current)
    }

    fun complete(value: Any?): Boolean {
        val waiting = synchronized(this) { (state as? Incomplete ?: return false).also { state = value } }
        waiting.waiters.forEach { it(value) }
        return true
    }

    fun awaitInternal(completion: Any?): Any? {
        val current = enqueue { outcome ->
            (completion as Continuation<Any?>).resumeWith(if (outcome is a.Failure) Result.failure(outcome.exception) else Result.success(outcome))
        }
        if (current is Incomplete) return COROUTINE_SUSPENDED
        a.Failure.throwOnFailure(current)
        return current
    }

    // Queues action while incomplete; answers the state seen.
    private fun enqueue(action: (Any?) -> Unit): Any? = synchronized(this) {
        state.also { (it as? Incomplete)?.waiters?.add(action) }
    }

    companion object {
        val stateUpdater: AtomicReferenceFieldUpdater<JobSupport, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport::class.java, Any::class.java, "state")
    }
}

class CompletableDeferredImpl(active: Boolean) : JobSupport(active)

class InvokeOnCompletion(mode: Int, private val block: (Throwable?) -> Unit) {
    fun invoke(cause: Throwable?) = block(cause)
}

// Replaces the coroutines library's scopes, contexts, builders and jobs, over kotlinx-coroutines.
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

object u_2 {
    fun newCoroutineContext(context: CoroutineContext, added: CoroutineContext, isNew: Boolean) = context + added

    fun withContext(context: CoroutineContext, block: (Any?, Any?) -> Any?, completion: Any?): Any? = startCps(completion) {
        withContext(context) { callCps { block(this, it) } }
    }

    fun launch(scope: CoroutineScope, block: (Any?, Any?) -> Any?) {
        scope.launch { callCps { block(scope, it) } }
    }
}

object r_2 {
    val key = object : CoroutineContext.Key<v0> {}
}

interface n0_2

class k0_2 {
    val waiters = ArrayList<(Any?) -> Unit>()
}

open class v0(active: Boolean) : CoroutineContext.Element, n0_2 {
    // A k0_2 until complete, then the outcome (an a.a_2 for a failure).
    @Volatile
    @JvmField
    var state: Any? = k0_2()

    override val key: CoroutineContext.Key<*>
        get() = r_2.key

    // No job here has a parent.
    fun initParentJob(parent: n0_2?) {}

    fun invokeOnCompletion(onCancelling: Boolean, handler: h_2) {
        val run = { outcome: Any? -> handler.invoke((outcome as? a.a_2)?.exception) }
        val current = enqueue(run)
        if (current !is k0_2) run(current)
    }

    fun complete(value: Any?): Boolean {
        val waiting = synchronized(this) { (state as? k0_2 ?: return false).also { state = value } }
        waiting.waiters.forEach { it(value) }
        return true
    }

    fun awaitInternal(completion: Any?): Any? {
        val current = enqueue { outcome ->
            (completion as Continuation<Any?>).resumeWith(if (outcome is a.a_2) Result.failure(outcome.exception) else Result.success(outcome))
        }
        if (current is k0_2) return COROUTINE_SUSPENDED
        a.a_2.throwOnFailure(current)
        return current
    }

    // Queues action while incomplete; answers the state seen.
    private fun enqueue(action: (Any?) -> Unit): Any? = synchronized(this) {
        state.also { (it as? k0_2)?.waiters?.add(action) }
    }

    companion object {
        val stateUpdater: AtomicReferenceFieldUpdater<v0, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(v0::class.java, Any::class.java, "state")
    }
}

class l_2(active: Boolean) : v0(active)

class h_2(mode: Int, private val block: (Throwable?) -> Unit) {
    fun invoke(cause: Throwable?) = block(cause)
}

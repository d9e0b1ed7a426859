// Replaces the data store; it keeps its data in memory.
package u0

import app.flow.SuspendCollector
import app.fragment.FragmentStore
import h4.callCps
import h4.startCps
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class y0_2

object z0_2 : y0_2()

class c_2(val value: Any?) : y0_2()

class r0(val readException: Throwable) : y0_2()

object p0_2 : y0_2()

class q0_2(val transform: (Any?, Any?) -> Any?, val ack: w4.CompletableDeferredImpl, val last: y0_2, val context: CoroutineContext)

// Closes the store once its actor's scope has completed.
class c0_2(private val store: f0_2) {
    fun invoke(cause: Throwable?) = store.inMemoryCache.tryUpdate(p0_2)
}

class StateCache {
    val flow = MutableStateFlow<Any?>(z0_2)

    val currentState get() = flow.value as y0_2

    fun tryUpdate(state: y0_2) = flow.update { if (it is p0_2) it else state }
}

class f0_2(val scope: CoroutineScope, initial: Any?, migrations: List<(Any?, Any?) -> Any?>) {
    val inMemoryCache = StateCache()

    @Volatile
    var stored: Any? = initial

    val initializer = FragmentStore(this, migrations)

    val writeActor = FragmentStore(scope, c0_2(this), a5.d_2(this, null, 1))

    val data: Flow<Any?> = z4.BlockFlow(SuspendCollector(this, null))

    val coordinator = Coordinator()

    fun updateData(transform: (Any?, Any?) -> Any?, completion: Continuation<Any?>): Any? =
        w4.u_2.withContext(completion.context, SuspendCollector(this, transform, null), completion)

    companion object {
        fun readData(store: f0_2, locked: Boolean) = c_2(store.stored)
    }
}

class m_2(private val store: f0_2, completion: Continuation<Any?>?, private val mode: Int) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? =
        if (mode == 0 && value !is z0_2) value else startCps(completion) {
            store.initializer.collectSafely()
            store.inMemoryCache.currentState
        }
}

class n(mode: Int, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? = value !is p0_2
}

class o_2(private val state: y0_2, completion: Continuation<Any?>?, mode: Int) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? = value === state
}

// The in-memory store holds nothing per collector, so there is nothing to release when one ends.
class p_2(store: f0_2, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? = Unit
}

class k_2(private val store: f0_2, private val initializer: FragmentStore, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?, completion: Any?): Any? = startCps(completion) {
        var migrated = f0_2.readData(store, true).value
        for (migration in initializer.backStack as List<(Any?, Any?) -> Any?>) migrated = callCps { migration(migrated, it) }
        store.stored = migrated
        c_2(migrated)
    }
}

class t0_2(private val callback: c0_2, private val actor: FragmentStore) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        callback.invoke(cause)
        val queue = (actor.backStack as y4.BufferedChannel).channel
        queue.close(cause)
        generateSequence { queue.tryReceive().getOrNull() as q0_2? }
            .forEach { it.ack.complete(a.Failure(cause ?: ClosedSendChannelException("Channel was closed normally"))) }
    }
}

// Runs each block under a mutex of its own.
class Coordinator {
    private val mutex = Mutex()

    suspend fun lock(block: (Any?, Any?) -> Any?): Any? = mutex.withLock { callCps { block(null, it) } }
}

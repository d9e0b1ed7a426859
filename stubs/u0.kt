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

open class State

object UnInitialized : State()

class Data(val value: Any?) : State()

class ReadException(val readException: Throwable) : State()

object Final : State()

class UpdateMessage(val transform: (Any?, Any?) -> Any?, val ack: w4.CompletableDeferredImpl, val last: State, val context: CoroutineContext)

// Closes the store once its actor's scope has completed.
class ActorCompletion(private val store: DataStoreImpl) {
    fun invoke(cause: Throwable?) = store.inMemoryCache.tryUpdate(Final)
}

class StateCache {
    val flow = MutableStateFlow<Any?>(UnInitialized)

    val currentState get() = flow.value as State

    /**
     * Here any state but Final replaces the cached one; the data store's cache also compares data
     * versions and keeps the cached data when the new state is not newer.
     */
    fun tryUpdate(state: State) = flow.update { if (it is Final) it else state }
}

class DataStoreImpl(val scope: CoroutineScope, initial: Any?, migrations: List<(Any?, Any?) -> Any?>) {
    val inMemoryCache = StateCache()

    @Volatile
    var stored: Any? = initial

    val initializer = FragmentStore(this, migrations)

    val writeActor = FragmentStore(scope, ActorCompletion(this), a5.SuspendBlock(this, null, 1))

    val data: Flow<Any?> = z4.BlockFlow(SuspendCollector(this, null))

    val coordinator = Coordinator()

    fun updateData(transform: (Any?, Any?) -> Any?, completion: Continuation<Any?>): Any? =
        w4.Builders.withContext(completion.context, SuspendCollector(this, transform, null), completion)

    companion object {
        // The locked flag is ignored and the value comes from memory; the data store reads it from
        // its file.
        fun readData(store: DataStoreImpl, locked: Boolean) = Data(store.stored)
    }
}

class ReadState(private val store: DataStoreImpl, completion: Continuation<Any?>?, private val mode: Int) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? =
        if (mode == 0 && value !is UnInitialized) value else startCps(completion) {
            store.initializer.collectSafely()
            store.inMemoryCache.currentState
        }
}

class NotFinal(mode: Int, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? = value !is Final
}

class SameState(private val state: State, completion: Continuation<Any?>?, mode: Int) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? = value === state
}

// The in-memory store holds nothing per collector, so there is nothing to release when one ends.
class OnCollectionEnd(store: DataStoreImpl, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? = Unit
}

class RunMigrations(private val store: DataStoreImpl, private val initializer: FragmentStore, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?, completion: Any?): Any? = startCps(completion) {
        var migrated = DataStoreImpl.readData(store, true).value
        for (migration in initializer.backStack as List<(Any?, Any?) -> Any?>) migrated = callCps { migration(migrated, it) }
        store.stored = migrated
        Data(migrated)
    }
}

class CloseActor(private val callback: ActorCompletion, private val actor: FragmentStore) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        callback.invoke(cause)
        val queue = (actor.backStack as y4.BufferedChannel).channel
        queue.close(cause)
        generateSequence { queue.tryReceive().getOrNull() as UpdateMessage? }
            .forEach { it.ack.complete(a.Failure(cause ?: ClosedSendChannelException("Channel was closed normally"))) }
    }
}

// Runs each block under a mutex of its own.
class Coordinator {
    private val mutex = Mutex()

    suspend fun lock(block: (Any?, Any?) -> Any?): Any? = mutex.withLock { callCps { block(null, it) } }
}

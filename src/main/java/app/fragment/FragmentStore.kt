/*
 * Wraps four untyped slots whose meaning depends on the constructor used. Each method casts them
 * for one layout only: fragment bookkeeping (added list, active map keyed by who, saved bundles),
 * back-callback dispatch, a binary-messenger channel, a store write actor (scope, block, unlimited
 * channel, pending counter) or one-time data initialization (mutex, signal, migrations, store).
 * Calling a method on an instance built for another layout fails with ClassCastException at its
 * first cast. SuspendCollector mode 2 sends into the actor layout's channel and counter, and
 * collectSafely runs updateData at most once per signal.
 */
package app.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.engine.FlutterJNI

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

// The four slots hold different types depending on which constructor built the instance.
class FragmentStore {
    /**
     * Fragment layout: added is the added list, active the map by who, and backStack the bundle
     * map. Actor layout: scope, block, channel and counter. Init layout: mutex, signal,
     * migrations, with the store in host.
     */
    val added: Any?
    val active: Any?
    var backStack: Any? = null
    var host: Any? = null

    /**
     * The message channel is unlimited, and the counter in host starts at 0.
     */
    constructor(scope: CoroutineScope, callback: u0.ActorCompletion, block: a5.SuspendBlock) {
        added = scope
        active = block
        backStack = y4.Channels.create(Channel.UNLIMITED, null, 6)
        host = AtomicInteger()
        // If the scope has no Job, no completion handler is registered.
        val job = scope.coroutineContext[w4.Job]
        if (job != null) {
            val handler = w4.InvokeOnCompletion(1, u0.CloseActor(callback, this))
            job.invokeOnCompletion(true, handler)
        }
    }

    /**
     * host records callbacks that are already registered, so each one reaches the dispatcher state
     * only once.
     */
    constructor(owner: a4.BackDispatcherOwner) {
        added = owner
        active = g1.BackDispatcherState()
        backStack = LinkedHashSet<Any?>()
        host = LinkedHashSet<Any?>()
    }

    /**
     * queue may be null, in which case setListener registers without a TaskQueue.
     */
    constructor(messenger: r3.BinaryMessenger, name: String, codec: r3.StringCodec, queue: TaskQueue?) {
        added = messenger
        active = name
        backStack = codec
        host = queue
    }

    /**
     * The signal starts incomplete; collectSafely completes it after the first successful
     * updateData.
     */
    constructor(store: u0.DataStoreImpl, migrations: List<*>) {
        host = store
        added = Mutex()
        val signal: w4.JobSupport = w4.CompletableDeferredImpl(true)
        signal.initParentJob(null)
        active = signal
        backStack = migrations.toList()
    }

    constructor(name: String, items: Array<String>, detail: String?, source: q3.n) {
        added = name
        active = items
        host = detail
        backStack = source
    }

    /**
     * Mode 1 builds a HashSet and two TaskQueues. Any other mode builds the fragment layout and
     * leaves host null.
     */
    constructor(mode: Int) {
        when (mode) {
            1 -> {
                val first = TaskQueue(2)
                val second = TaskQueue(1)
                added = HashSet<Any?>()
                active = first
                backStack = second
            }
            else -> {
                added = ArrayList<Fragment>()
                active = HashMap<String, FragmentStateManager?>()
                backStack = HashMap<String, Bundle>()
            }
        }
    }

    /**
     * Adding the same fragment twice throws. The list is locked only around the add, and the
     * fragment's added flag is set afterwards.
     */
    fun addFragment(fragment: Fragment) {
        val list = added as ArrayList<Fragment>
        if (list.contains(fragment)) {
            throw IllegalStateException("Fragment already added: $fragment")
        }
        synchronized(list) {
            list.add(fragment)
        }
        fragment.added = true
    }

    /**
     * LinkedHashSet.add returns false for a duplicate, so a callback already present is not
     * registered again; -1 is passed as the priority.
     */
    fun addCallback(callback: g1.BackCallback) {
        val set = host as LinkedHashSet<Any?>
        if (set.add(callback)) {
            val events = active as g1.BackDispatcherState
            events.addCallback(this, callback, -1)
        }
    }

    /**
     * Only 0 and 1 are accepted; for example, 2 throws IllegalArgumentException.
     */
    fun addCallbackWithPriority(callback: g1.PriorityCallback, priority: Int) {
        if (priority != 1 && priority != 0) {
            throw IllegalArgumentException("Unsupported priority value: $priority")
        }
        val set = host as LinkedHashSet<Any?>
        if (set.add(callback)) {
            val events = active as g1.BackDispatcherState
            events.addCallback(this, callback, priority)
        }
    }

    fun handleBackStarted(callback: g1.BackCallback, event: g1.BackEvent?) {
        val events = active as g1.BackDispatcherState
        // Starts only from the idle value 0 and moves to -1, so a second start is ignored until
        // phase is reset.
        if (events.phase == 0) {
            val current = events.lastCallback(-1)
            events.inProgressCallback = current
            events.phase = -1
            events.startedCallback = callback
            if (event != null) {
                if (current != null) {
                    val manager: FragmentManager = current.callback.fragmentManager
                    if (FragmentManager.isLoggingEnabled(Log.DEBUG)) {
                        Log.d("FragmentManager", "handleOnBackStarted. PREDICTIVE_BACK = true fragment manager $manager")
                    }
                    // Pending actions are executed before the back-transition action is enqueued,
                    // so the action runs after them.
                    manager.execPendingActions()
                    manager.enqueueAction(PrepareBackTransition(manager), false)
                }
                val flow = events.navigationState
                val started = g1.BackInProgress(event)
                // compareAndSet writes only while the state is still null, so an existing
                // navigation state is kept.
                flow.compareAndSet(null, started)
            }
        }
    }

    /**
     * With a non-empty migration list, RunMigrations produces the data under the coordinator's
     * lock; otherwise readData(store, false) reads it directly. Either result is pushed into the
     * in-memory cache.
     */
    suspend fun updateData() {
        val initial: u0.Data
        val store = host as u0.DataStoreImpl
        val migrations = backStack as List<*>?
        if (migrations != null && !migrations.isEmpty()) {
            val runner = store.coordinator
            val block = u0.RunMigrations(store, this, null)
            initial = runner.lock(block) as u0.Data
        } else {
            initial = u0.DataStoreImpl.readData(store, false)
        }
        store.inMemoryCache.tryUpdate(initial)
    }

    /**
     * Returns null both when who is absent and when it maps to null after makeInactive.
     */
    fun findActiveByWho(who: String?): Fragment? {
        val state = (active as HashMap<String?, FragmentStateManager?>).get(who)
        if (state != null) {
            return state.fragment
        }
        return null
    }

    /**
     * Searches depth-first: each active fragment is matched by who, and if it does not match, its
     * child manager's store is searched recursively. The first match wins.
     */
    fun findFragmentByWho(who: String): Fragment? {
        val values = (active as HashMap<String?, FragmentStateManager?>).values.iterator()
        while (values.hasNext()) {
            val state = values.next()
            if (state != null) {
                val fragment = state.fragment
                val found = if (who == fragment.who) fragment else fragment.childFragmentManager.fragmentStore.findFragmentByWho(who)
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    /**
     * Skips null entries left by makeInactive.
     */
    fun getActiveStates(): ArrayList<FragmentStateManager> {
        val states = ArrayList<FragmentStateManager>()
        val values = (active as HashMap<String?, FragmentStateManager?>).values.iterator()
        while (values.hasNext()) {
            val state = values.next()
            if (state != null) {
                states.add(state)
            }
        }
        return states
    }

    /**
     * Keeps null placeholders, so the list size equals the map size.
     */
    fun getActiveFragments(): ArrayList<Fragment?> {
        val fragments = ArrayList<Fragment?>()
        val values = (active as HashMap<String?, FragmentStateManager?>).values.iterator()
        while (values.hasNext()) {
            val state = values.next()
            if (state != null) {
                fragments.add(state.fragment)
            } else {
                fragments.add(null)
            }
        }
        return fragments
    }

    /**
     * Returns a copy taken under the list lock; an empty list yields the shared immutable empty
     * list instead.
     */
    fun getAddedFragments(): List<Fragment> {
        val list = added as ArrayList<Fragment>
        if (list.isEmpty()) {
            return Collections.emptyList()
        }
        synchronized(list) {
            return ArrayList(list)
        }
    }

    fun getLibraryFile(context: Context): File {
        // On Android the library name maps to "libflutter.so".
        return File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter"))
    }

    /**
     * Locale.US keeps the formatting independent of the device locale. The message is passed to
     * FlutterJNI only when host is set.
     */
    fun logFormat(pattern: String, vararg args: Any?) {
        val message = String.format(Locale.US, pattern, *args)
        if ((host as c0.Settings?) != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * A who that already maps to a non-null state is left alone. A who that maps to null, as it
     * does after makeInactive, is overwritten.
     */
    fun makeActive(state: FragmentStateManager) {
        val fragment = state.fragment
        val who = fragment.who
        val map = active as HashMap<String?, FragmentStateManager?>
        if (map.get(who) != null) {
            return
        }
        map.put(fragment.who, state)
        if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            Log.v("FragmentManager", "Added fragment to active set $fragment")
        }
    }

    /**
     * A retained fragment is removed from host first. The entry is then set to null only if it
     * still maps to this exact state, and the key stays in the map.
     */
    fun makeInactive(state: FragmentStateManager) {
        val map = active as HashMap<String?, FragmentStateManager?>
        val fragment = state.fragment
        if (fragment.retainInstance) {
            (host as RetainedFragments).remove(fragment)
        }
        if (map.get(fragment.who) !== state) {
            return
        }
        if ((map.put(fragment.who, null) != null) && FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    /**
     * The signal is checked without the lock and again under the mutex, so concurrent callers run
     * updateData at most once. If updateData throws, the signal stays incomplete and a later call
     * retries.
     */
    suspend fun collectSafely() {
        val signal = active as w4.CompletableDeferredImpl
        if (w4.JobSupport.stateUpdater.get(signal) !is w4.Incomplete) {
            return
        }
        val mutex = added as Mutex
        mutex.lock()
        try {
            if (w4.JobSupport.stateUpdater.get(signal) is w4.Incomplete) {
                updateData()
                signal.complete(Unit)
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * The message is encoded with the codec; the reply is wrapped only when one is given.
     */
    fun publish(message: Serializable?, reply: r3.Reply?) {
        val messenger = added as r3.BinaryMessenger
        val name = active as String
        messenger.send(name, (backStack as r3.StringCodec).encodeMessage(message), if (reply == null) null else r3.IncomingReplyHandler(0, this, reply))
    }

    /**
     * Passing null clears the handler. A TaskQueue, when present, is passed along with it.
     */
    fun setListener(handler: r3.MessageHandler?) {
        val name = active as String
        val messenger = added as r3.BinaryMessenger
        val queue = host as TaskQueue?
        val wrapper = if (handler != null) IncomingMessageHandler(27, this, handler) else null
        if (queue != null) {
            messenger.setMessageHandler(name, wrapper, queue)
        } else {
            messenger.setMessageHandler(name, wrapper)
        }
    }

    /**
     * A non-null bundle is stored and null removes the key; either way the previous bundle is
     * returned.
     */
    fun putBundle(key: String?, bundle: Bundle?): Bundle? {
        val bundles = backStack as HashMap<String?, Bundle>
        if (bundle != null) {
            return bundles.put(key, bundle)
        }
        return bundles.remove(key)
    }
}

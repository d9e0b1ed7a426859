package app.fragment

import android.os.Bundle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FragmentStoreTest {
    @Test
    fun registryTracksAddedAndActiveFragments() {
        val store = FragmentStore(0)
        val parent = Fragment()
        val child = Fragment()
        val retained = Fragment().apply { retainInstance = true }
        // The retained fragment also sits in the host's RetainedFragments, so the test can later
        // see whether making it inactive removes it there.
        store.host = RetainedFragments().apply { fragments.add(retained) }
        store.addFragment(parent)
        store.addFragment(retained)
        // Added fragments come back in the order of the addFragment calls, and adding sets the
        // fragment's added flag.
        assertEquals(listOf(parent, retained), store.getAddedFragments())
        assertTrue(parent.added)
        val parentState = FragmentStateManager(parent)
        val retainedState = FragmentStateManager(retained)
        store.makeActive(parentState)
        // A second wrapper for the same fragment; at the end getActiveStates still holds only
        // parentState, so this one does not replace the first.
        store.makeActive(FragmentStateManager(parent))
        store.makeActive(retainedState)
        // The child is made active in the parent's own child manager, not in store.
        parent.childFragmentManager.fragmentStore.makeActive(FragmentStateManager(child))
        // findFragmentByWho also searches child managers, while findActiveByWho looks only at this
        // store's own active fragments and gives null for the child.
        assertSame(child, store.findFragmentByWho(child.who))
        assertNull(store.findActiveByWho(child.who))
        // Inactivating through a fresh wrapper still leaves parent active, as the next asserts
        // show, while the retained fragment's own wrapper does make it inactive.
        store.makeInactive(FragmentStateManager(parent))
        store.makeInactive(retainedState)
        assertSame(parent, store.findActiveByWho(parent.who))
        assertEquals(listOf(parentState), store.getActiveStates())
        // The active fragments now hold parent and a null entry, while getActiveStates, just
        // checked, lists only parentState.
        assertEquals(setOf(parent, null), store.getActiveFragments().toSet())
        // Making the retainInstance fragment inactive also dropped it from the host's retained
        // set.
        assertTrue((store.host as RetainedFragments).fragments.isEmpty())
        val bundle = Bundle()
        // putBundle answers the value it replaces: null on the first put, the bundle when the key
        // is set to null, then null again because the key was already cleared.
        assertNull(store.putBundle("saved", bundle))
        assertSame(bundle, store.putBundle("saved", null))
        assertNull(store.putBundle("saved", null))
    }

    @Test
    fun addingAFragmentTwiceFails() {
        val store = FragmentStore(0)
        val fragment = Fragment()
        store.addFragment(fragment)
        // Clearing the flag shows that the second add is refused because of the list, not the
        // flag: the flag stays false and the list keeps one entry.
        fragment.added = false
        assertThrows(IllegalStateException::class.java) { store.addFragment(fragment) }
        assertEquals(false, fragment.added)
        assertEquals(listOf(fragment), store.getAddedFragments())
    }

    @Test
    fun backStartGoesToTheLastCallbackOnce() {
        // Built from an owner, this FragmentStore acts as a back dispatcher whose active field
        // holds a g1.BackDispatcherState.
        val dispatcher = FragmentStore(object : a4.BackDispatcherOwner {})
        val first = FragmentManager()
        val last = FragmentManager()
        val lastCallback = g1.BackCallback(last)
        dispatcher.addCallback(g1.BackCallback(first))
        dispatcher.addCallback(lastCallback)
        dispatcher.addCallbackWithPriority(g1.PriorityCallback(g1.BackCallback(first)), 0)
        val event = g1.BackEvent(0.1f)
        dispatcher.handleBackStarted(lastCallback, event)
        // A second start while one is under way is expected to change nothing: the started
        // callback, the queued actions and the event all stay from the first start.
        dispatcher.handleBackStarted(g1.BackCallback(first), g1.BackEvent(0.5f))
        val state = dispatcher.active as g1.BackDispatcherState
        assertSame(lastCallback, state.startedCallback)
        // Starting back on lastCallback queues exactly one PrepareBackTransition on its manager,
        // last, and nothing on first.
        assertTrue(last.pendingActions.single() is PrepareBackTransition)
        assertTrue(first.pendingActions.isEmpty())
        // The navigation state holds the same event object as the first start, with progress 0.1,
        // not the later 0.5.
        assertSame(event, (state.navigationState.value as g1.BackInProgress).event)
    }

    @Test
    fun unsupportedPriorityFails() {
        val dispatcher = FragmentStore(object : a4.BackDispatcherOwner {})
        // Priority 0 is accepted above; 2 is rejected, and the message names the value.
        val failure = assertThrows(IllegalArgumentException::class.java) { dispatcher.addCallbackWithPriority(g1.PriorityCallback(g1.BackCallback(FragmentManager())), 2) }
        assertEquals("Unsupported priority value: 2", failure.message)
    }

    @Test
    fun channelsCarryMessagesAndAnswers() {
        val messenger = r3.BinaryMessenger()
        val plain = FragmentStore(messenger, "plain", r3.StringCodec(), null)
        val queued = FragmentStore(messenger, "queued", r3.StringCodec(), TaskQueue(1))
        plain.setListener { message, reply -> reply.reply("plain $message") }
        queued.setListener { message, reply -> reply.reply("queued $message") }
        val answers = ArrayList<Any?>()
        plain.publish("a") { answers.add(it) }
        queued.publish("b") { answers.add(it) }
        // Once the listener is removed, the next message on that name gets a null reply.
        plain.setListener(null)
        plain.publish("c") { answers.add(it) }
        assertEquals(listOf("plain a", "queued b", null), answers)
    }

    @Test
    fun engineLibraryFileAndLog() {
        val context = RuntimeEnvironment.getApplication()
        // Built from a name, an empty array, null and a q3.n, this FragmentStore serves as the
        // engine helper.
        val engine = FragmentStore("engine", arrayOf(), null, object : q3.n {})
        val file = engine.getLibraryFile(context)
        // The library file is libflutter.so directly inside the app's private lib directory.
        assertEquals(context.getDir("lib", 0), file.parentFile)
        assertEquals("libflutter.so", file.name)
        // Under a German default locale, %.2f of 1.5 would print 1,50; the expected 1.50 shows the
        // logged text does not follow the default locale.
        Locale.setDefault(Locale.GERMANY)
        engine.logFormat("took %.2f ms", 1.5)
        // The same call runs before and after host gets a c0.Settings, and exactly one line is
        // expected, so setting host decides whether one of them logs.
        engine.host = c0.Settings()
        engine.logFormat("took %.2f ms", 1.5)
        assertEquals(listOf("took 1.50 ms"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }
}

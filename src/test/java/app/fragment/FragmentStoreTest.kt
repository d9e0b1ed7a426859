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
        val parent = x()
        val child = x()
        val retained = x().apply { I = true }
        store.host = v0().apply { fragments.add(retained) }
        store.addFragment(parent)
        store.addFragment(retained)
        assertEquals(listOf(parent, retained), store.getAddedFragments())
        assertTrue(parent.r)
        val parentState = y0_2(parent)
        val retainedState = y0_2(retained)
        store.makeActive(parentState)
        store.makeActive(y0_2(parent))
        store.makeActive(retainedState)
        parent.B.c.makeActive(y0_2(child))
        assertSame(child, store.findFragmentByWho(child.l))
        assertNull(store.findActiveByWho(child.l))
        store.makeInactive(y0_2(parent))
        store.makeInactive(retainedState)
        assertSame(parent, store.findActiveByWho(parent.l))
        assertEquals(listOf(parentState), store.getActiveStates())
        assertEquals(setOf(parent, null), store.getActiveFragments().toSet())
        assertTrue((store.host as v0).fragments.isEmpty())
        val bundle = Bundle()
        assertNull(store.putBundle("saved", bundle))
        assertSame(bundle, store.putBundle("saved", null))
        assertNull(store.putBundle("saved", null))
    }

    @Test
    fun addingAFragmentTwiceFails() {
        val store = FragmentStore(0)
        val fragment = x()
        store.addFragment(fragment)
        fragment.r = false
        assertThrows(IllegalStateException::class.java) { store.addFragment(fragment) }
        assertEquals(false, fragment.r)
        assertEquals(listOf(fragment), store.getAddedFragments())
    }

    @Test
    fun backStartGoesToTheLastCallbackOnce() {
        val dispatcher = FragmentStore(object : a4.f_2 {})
        val first = s0_2()
        val last = s0_2()
        val lastCallback = g1.d_2(last)
        dispatcher.addCallback(g1.d_2(first))
        dispatcher.addCallback(lastCallback)
        dispatcher.addCallbackWithPriority(g1.i_2(g1.d_2(first)), 0)
        val event = g1.b_2(0.1f)
        dispatcher.handleBackStarted(lastCallback, event)
        dispatcher.handleBackStarted(g1.d_2(first), g1.b_2(0.5f))
        val state = dispatcher.active as g1.e_2
        assertSame(lastCallback, state.h)
        assertTrue(last.pending.single() is r0)
        assertTrue(first.pending.isEmpty())
        assertSame(event, (state.a.value as g1.g_2).event)
    }

    @Test
    fun unsupportedPriorityFails() {
        val dispatcher = FragmentStore(object : a4.f_2 {})
        val failure = assertThrows(IllegalArgumentException::class.java) { dispatcher.addCallbackWithPriority(g1.i_2(g1.d_2(s0_2())), 2) }
        assertEquals("Unsupported priority value: 2", failure.message)
    }

    @Test
    fun channelsCarryMessagesAndAnswers() {
        val messenger = r3.f_2()
        val plain = FragmentStore(messenger, "plain", r3.l_2(), null)
        val queued = FragmentStore(messenger, "queued", r3.l_2(), l0_2(1))
        plain.setListener { message, reply -> reply.reply("plain $message") }
        queued.setListener { message, reply -> reply.reply("queued $message") }
        val answers = ArrayList<Any?>()
        plain.publish("a") { answers.add(it) }
        queued.publish("b") { answers.add(it) }
        plain.setListener(null)
        plain.publish("c") { answers.add(it) }
        assertEquals(listOf("plain a", "queued b", null), answers)
    }

    @Test
    fun engineLibraryFileAndLog() {
        val context = RuntimeEnvironment.getApplication()
        val engine = FragmentStore("engine", arrayOf(), null, object : q3.n {})
        val file = engine.getLibraryFile(context)
        assertEquals(context.getDir("lib", 0), file.parentFile)
        assertEquals("libflutter.so", file.name)
        Locale.setDefault(Locale.GERMANY)
        engine.logFormat("took %.2f ms", 1.5)
        engine.host = c0.c_2()
        engine.logFormat("took %.2f ms", 1.5)
        assertEquals(listOf("took 1.50 ms"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }
}

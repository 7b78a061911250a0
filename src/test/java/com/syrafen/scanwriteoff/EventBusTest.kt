/*
 * Tests EventBus delivery with Dispatchers.Unconfined, so callbacks run inside post and results
 * can be checked right after it. Each listener appends "context:value" to got, and tearDown
 * unregisters everyone so that registrations don't carry into the next test.
 */
package com.syrafen.scanwriteoff

import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val got = mutableListOf<String>()

    private fun listen(context: String, sticky: Boolean = false) {
        if (sticky) EventBus.registerSticky(context, Dispatchers.Unconfined, String::class.java) { got += "$context:$it" }
        else EventBus.register<String>(context, Dispatchers.Unconfined) { got += "$context:$it" }
    }

    @After
    fun tearDown() = EventBus.unRegisterAll()

    @Test
    fun listenerGetsOnlyItsExactClassAndUnRegisterStopsOneContext() {
        listen("a")
        listen("b")
        EventBus.register<CharSequence>("c", Dispatchers.Unconfined) { got += "c:$it" }
        EventBus.post(1)
        EventBus.post("x")
        EventBus.unRegister("a")
        EventBus.post("y")
        // post(1) reaches nobody, and c, registered for CharSequence, gets no Strings, so delivery
        // matches the exact class; the list is sorted because a and b may run in either order.
        assertEquals(listOf("a:x", "b:x", "b:y"), got.sorted())
    }

    @Test
    fun delayedPostArrivesAfterTheDelayUnlessUnRegisterAll() {
        listen("a")
        EventBus.post("late", 300)
        assertEquals(listOf<String>(), got)
        // The test waits in real time, so the 300 ms delay must pass on a real clock rather than
        // on the paused main looper.
        Thread.sleep(1000)
        assertEquals(listOf("a:late"), got)
        EventBus.post("dropped", 300)
        EventBus.unRegisterAll()
        listen("a")
        Thread.sleep(1000)
        // unRegisterAll drops the pending "dropped" post, so even a new listener in context a
        // never receives it.
        assertEquals(listOf("a:late"), got)
    }

    @Test
    fun stickyEventReachesLaterListenerUntilRemoved() {
        EventBus.postSticky("kept")
        listen("a", sticky = true)
        EventBus.removeStickyEvent(String::class.java)
        listen("b", sticky = true)
        // a gets the value stored before it registered, while b, registered after
        // removeStickyEvent, gets nothing.
        assertEquals(listOf("a:kept"), got)
    }

    @Test
    fun throwInCallbackReachesItsExceptionCallBack() {
        val errors = mutableListOf<Throwable>()
        EventBus.register<String>("a", Dispatchers.Unconfined, { errors += it }) { error("bad $it") }
        listen("b")
        EventBus.post("x")
        EventBus.post("y")
        assertEquals(listOf("bad x", "bad y"), errors.map { it.message })
        // Both throws reach a's exceptionCallBack, so the first one didn't end a's registration,
        // and b still gets both values.
        assertEquals(listOf("b:x", "b:y"), got)
    }
}

/*
 * Tests coroutine helpers by driving suspend blocks by hand with a recording Continuation and no
 * dispatcher. Each test starts a block and then reads what reached resumeWith. The checks cover a
 * returned value, a thrown exception, and a block that suspends and only completes once its saved
 * continuation is resumed. A last check has emitter hand one value to a FlowCollector.
 */
package app.coroutine

import app.flow.emitter
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineHelpersTest {
    /**
     * Holds the last result it was resumed with, so null means the coroutine has not finished.
     * With an empty context there is no interceptor, so a resume continues the block on the
     * calling thread.
     */
    private class Completion<T> : Continuation<T> {
        var result: Result<T>? = null
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    @Test
    fun startCoroutineReportsValueAndThrowToCompletion() {
        val value = Completion<Int>()
        val length: suspend String.() -> Int = { length }
        length.startCoroutine("abc", value)
        assertEquals(3, value.result!!.getOrThrow())

        val failure = Completion<Int>()
        val fails: suspend String.() -> Int = { throw IllegalStateException(this) }
        fails.startCoroutine("boom", failure)
        assertTrue(failure.result!!.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun suspendedBlockResumesCompletionLater() {
        var later: Continuation<Unit>? = null
        val completion = Completion<String>()
        val block: suspend String.() -> String = { suspendCoroutine<Unit> { later = it }; "$this!" }
        block.startCoroutine("hi", completion)
        // The block has parked its continuation in later, so start returns with nothing recorded;
        // resuming it runs the rest and yields "hi!".
        assertNull(completion.result)
        later!!.resume(Unit)
        assertEquals("hi!", completion.result!!.getOrThrow())
    }

    @Test
    fun emitterDeliversValueToCollector() {
        val received = mutableListOf<Any?>()
        emitter(FlowCollector { received += it }, 42, Completion())
        // One emitter call delivers exactly one value.
        assertEquals(listOf<Any?>(42), received)
    }
}

/*
 * Starts a suspend block with a receiver directly on the caller's thread, skipping the
 * continuation interceptor, and hands the outcome to the given completion. The completion's
 * context is installed as thread context only around the first synchronous run of the block and
 * restored afterwards. Each of the three outcomes takes its own path to completion: a synchronous
 * throw, a suspension, or a direct return.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Runs the block directly in the caller's thread, without dispatching,
 * and reports its result or failure to [completion].
 */
fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // The continuation returned by the probe is used both to start the block and to report its
    // end, so the probe sees one coroutine.
    val wrap = probeCoroutineCreated(completion)
    run {
        val result = try {
            val context = completion.context
            // The returned old value must be passed back to restoreThreadContext to undo exactly
            // this update.
            val oldValue = updateThreadContext(context, null)
            try {
                this.startCoroutineUninterceptedOrReturn(receiver, wrap)
            } finally {
                // Restoring in finally resets thread-local context elements even when the block
                // throws before suspending.
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A synchronous failure resumes the continuation and returns at once, so the success
            // path below never runs for it.
            wrap.resumeWith(Result.failure(e))
            return
        }
        // A suspended block resumes the continuation itself later, so resuming here would complete
        // it twice.
        if (result === COROUTINE_SUSPENDED) return
        wrap.resumeWith(Result.success(result as T))
    }
}

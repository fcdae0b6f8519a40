package app.coroutine

import dp.c0_2
import dp.e2_2
import dp.y2_2
import ip.k0_2
import ip.z_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import app.coroutines.b_2
import mo.a_2
import mo.h_2

object CoroutineRunners {

    /**
     * Runs [block] on the current thread within the context of [completion]
     * and resumes [completion] with its outcome unless it suspended.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R, T> startUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        val actualCompletion = h_2.a(completion)
        val result = try {
            val context = actualCompletion.context
            val oldState = k0_2.i(context, null)
            try {
                h_2.b(actualCompletion)
                // Blocks that are an a_2 are called directly with receiver and continuation; all
                // others go through b_2.d.
                if (block !is a_2) {
                    b_2.d(block, receiver, actualCompletion)
                } else {
                    (block as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
                }
            } finally {
                // In finally, so the value read before the block is passed back even when the
                // block throws.
                k0_2.f(context, oldState)
            }
        } catch (e: Throwable) {
            // A thrown exception resumes completion with a failure and returns, so completion is
            // resumed only once.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // If the block suspended, resuming completion is left to the block.
        if (result !== COROUTINE_SUSPENDED) {
            actualCompletion.resumeWith(Result.success(result as T))
        }
    }

    /**
     * Runs [block] on the current thread with [scope] as its continuation and
     * returns either the suspension marker or the completed state of [scope].
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R, T> runUndispatched(scope: z_2<T>, receiver: R, block: suspend R.() -> T): Any? {
        val result: Any? = try {
            if (block !is a_2) {
                b_2.d(block, receiver, scope)
            } else {
                (block as (R, Continuation<T>) -> Any?).invoke(receiver, scope)
            }
        } catch (e: Throwable) {
            // Thrown exceptions are wrapped in c0_2, so they pass through scope.q0 like any other
            // result.
            c0_2(e)
        }
        return if (result === COROUTINE_SUSPENDED) {
            COROUTINE_SUSPENDED
        } else {
            val state = scope.q0(result)
            if (state === e2_2.b) {
                // Still waiting for children to complete.
                COROUTINE_SUSPENDED
            } else {
                if (state is c0_2) {
                    throw state.a
                }
                e2_2.h(state)
            }
        }
    }

    /**
     * Same as [runUndispatched], but a timeout raised for [scope] itself does not
     * propagate; the block's own result (or its failure) is used instead.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R, T> runUndispatchedIgnoringOwnTimeout(scope: z_2<T>, receiver: R, block: suspend R.() -> T): Any? {
        var result: Any? = try {
            if (block !is a_2) {
                b_2.d(block, receiver, scope)
            } else {
                (block as (R, Continuation<T>) -> Any?).invoke(receiver, scope)
            }
        } catch (e: Throwable) {
            c0_2(e)
        }
        if (result === COROUTINE_SUSPENDED) {
            result = COROUTINE_SUSPENDED
        } else {
            val state = scope.q0(result)
            if (state === e2_2.b) {
                // Still waiting for children to complete.
                result = COROUTINE_SUSPENDED
            } else if (state is c0_2) {
                val cause = state.a
                // Only a y2_2 whose a is this very scope is tolerated; any other cause is
                // rethrown.
                if (cause !is y2_2 || cause.a !== scope) {
                    throw cause
                }
                // When that cause is tolerated, the block's own failure is still thrown; otherwise
                // the block's raw result is returned as is.
                if (result is c0_2) {
                    throw result.a
                }
            } else {
                result = e2_2.h(state)
            }
        }
        return result
    }
}

package app.coroutine

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed

object CoroutineRunners {

    /**
     * Runs [block] on the current thread within the context of [completion]
     * and resumes [completion] with its outcome unless it suspended.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R, T> startUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = actualCompletion.context
            val oldState = updateThreadContext(context, null)
            try {
                probeCoroutineResumed(actualCompletion)
                // Blocks that are a BaseContinuationImpl are called directly with receiver and continuation; all
                // others go through startCoroutineUninterceptedOrReturn.
                if (block !is BaseContinuationImpl) {
                    block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
                } else {
                    (block as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
                }
            } finally {
                // In finally, so the value read before the block is passed back even when the
                // block throws.
                restoreThreadContext(context, oldState)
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
    fun <R, T> runUndispatched(scope: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
        val result: Any? = try {
            if (block !is BaseContinuationImpl) {
                block.startCoroutineUninterceptedOrReturn(receiver, scope)
            } else {
                (block as (R, Continuation<T>) -> Any?).invoke(receiver, scope)
            }
        } catch (e: Throwable) {
            // Thrown exceptions are wrapped in CompletedExceptionally, so they pass through scope.makeCompletingOnce like any other
            // result.
            CompletedExceptionally(e)
        }
        return if (result === COROUTINE_SUSPENDED) {
            COROUTINE_SUSPENDED
        } else {
            val state = scope.makeCompletingOnce(result)
            if (state === COMPLETING_WAITING_CHILDREN) {
                // Still waiting for children to complete.
                COROUTINE_SUSPENDED
            } else {
                if (state is CompletedExceptionally) {
                    throw state.cause
                }
                state.unboxState()
            }
        }
    }

    /**
     * Same as [runUndispatched], but a timeout raised for [scope] itself does not
     * propagate; the block's own result (or its failure) is used instead.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R, T> runUndispatchedIgnoringOwnTimeout(scope: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
        var result: Any? = try {
            if (block !is BaseContinuationImpl) {
                block.startCoroutineUninterceptedOrReturn(receiver, scope)
            } else {
                (block as (R, Continuation<T>) -> Any?).invoke(receiver, scope)
            }
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) {
            result = COROUTINE_SUSPENDED
        } else {
            val state = scope.makeCompletingOnce(result)
            if (state === COMPLETING_WAITING_CHILDREN) {
                // Still waiting for children to complete.
                result = COROUTINE_SUSPENDED
            } else if (state is CompletedExceptionally) {
                val cause = state.cause
                // Only a TimeoutCancellationException whose coroutine is this very scope is tolerated; any other cause is
                // rethrown.
                if (cause !is TimeoutCancellationException || cause.coroutine !== scope) {
                    throw cause
                }
                // When that cause is tolerated, the block's own failure is still thrown; otherwise
                // the block's raw result is returned as is.
                if (result is CompletedExceptionally) {
                    throw result.cause
                }
            } else {
                result = state.unboxState()
            }
        }
        return result
    }
}

@file:Suppress("UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.throwOnFailure

/**
 * Creates a continuation that runs this suspending function with [receiver] on its first
 * resume and reports to [completion], without going through an interceptor.
 */
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
        receiver: R,
        completion: Continuation<T>
): Continuation<Unit> {
    // Both branches build on the probe-wrapped completion and take their context from it, not from
    // the raw completion.
    val probeCompletion = probeCoroutineCreated(completion)
    // A BaseContinuationImpl instance builds its own continuation, so the hand-written state machine is skipped.
    if (this is BaseContinuationImpl) {
        return create(receiver, probeCompletion)
    }
    val context = probeCompletion.context
    // RestrictedContinuationImpl carries no context, so it is used only when the context is exactly
    // EmptyCoroutineContext.
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(probeCompletion) {
            /**
             * 0 means not started, 1 means the body is running or suspended, and 2 means done, so
             * a third resume throws.
             */
            private var state = 0

            override fun invokeSuspend(result: Any?): Any? {
                when (state) {
                    0 -> {
                        state = 1
                        (result as Result<Any?>).throwOnFailure()
                        // The suspend lambda is invoked as a Function2 with this continuation
                        // last, so a suspended body resumes here in state 1.
                        return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>)
                                .invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        state = 2
                        (result as Result<Any?>).throwOnFailure()
                        return result
                    }
                    else -> throw IllegalStateException("This coroutine had already completed")
                }
            }
        }
    } else {
        // This is the same state machine as above, for a non-empty context.
        object : ContinuationImpl(probeCompletion, context) {
            private var state = 0

            override fun invokeSuspend(result: Any?): Any? {
                when (state) {
                    0 -> {
                        state = 1
                        (result as Result<Any?>).throwOnFailure()
                        return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>)
                                .invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        state = 2
                        (result as Result<Any?>).throwOnFailure()
                        return result
                    }
                    else -> throw IllegalStateException("This coroutine had already completed")
                }
            }
        }
    }
}

/**
 * Wraps [completion] into a continuation that rethrows a failed result and otherwise
 * passes the result through unchanged.
 */
fun <T> createResultContinuation(completion: Continuation<T>): Continuation<T> {
    val context = completion.context
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion) {
            override fun invokeSuspend(result: Any?): Any? {
                (result as Result<Any?>).throwOnFailure()
                return result
            }
        }
    } else {
        object : ContinuationImpl(completion, context) {
            override fun invokeSuspend(result: Any?): Any? {
                (result as Result<Any?>).throwOnFailure()
                return result
            }
        }
    }
}

/** Returns the intercepted continuation if one is available, otherwise this continuation. */
fun <T> Continuation<T>.interceptedOrSelf(): Continuation<T> =
        ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>

/**
 * Invokes this suspending function with [receiver] directly in the current thread and
 * returns its result or the suspension marker.
 */
fun <R, T> (suspend R.() -> T).invokeUnintercepted(
        receiver: R,
        completion: Continuation<T>
): Any? {
    // The completion is wrapped so that a failed result is rethrown before it reaches the caller.
    val wrappedCompletion = createResultContinuation(probeCoroutineCreated(completion))
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrappedCompletion)
}

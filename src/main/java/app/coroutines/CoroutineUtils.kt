@file:Suppress("UNCHECKED_CAST")

package app.coroutines

import ho.l_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import mo.a_2
import mo.d_2
import mo.h_2
import mo.j_2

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
    val probeCompletion = h_2.a(completion)
    // An a_2 instance builds its own continuation, so the hand-written state machine is skipped.
    if (this is a_2) {
        return create(receiver, probeCompletion)
    }
    val context = probeCompletion.context
    // j_2 carries no context, so it is used only when the context is exactly
    // EmptyCoroutineContext.
    return if (context === EmptyCoroutineContext) {
        object : j_2(probeCompletion) {
            /**
             * 0 means not started, 1 means the body is running or suspended, and 2 means done, so
             * a third resume throws.
             */
            private var state = 0

            override fun invokeSuspend(result: Any?): Any? {
                when (state) {
                    0 -> {
                        state = 1
                        l_2.b(result)
                        // The suspend lambda is invoked as a Function2 with this continuation
                        // last, so a suspended body resumes here in state 1.
                        return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>)
                                .invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        state = 2
                        l_2.b(result)
                        return result
                    }
                    else -> throw IllegalStateException("This coroutine had already completed")
                }
            }
        }
    } else {
        // This is the same state machine as above, for a non-empty context.
        object : d_2(probeCompletion, context) {
            private var state = 0

            override fun invokeSuspend(result: Any?): Any? {
                when (state) {
                    0 -> {
                        state = 1
                        l_2.b(result)
                        return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>)
                                .invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        state = 2
                        l_2.b(result)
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
        object : j_2(completion) {
            override fun invokeSuspend(result: Any?): Any? {
                l_2.b(result)
                return result
            }
        }
    } else {
        object : d_2(completion, context) {
            override fun invokeSuspend(result: Any?): Any? {
                l_2.b(result)
                return result
            }
        }
    }
}

/** Returns the intercepted continuation if one is available, otherwise this continuation. */
fun <T> Continuation<T>.interceptedOrSelf(): Continuation<T> =
        ((this as? d_2)?.intercepted() ?: this) as Continuation<T>

/**
 * Invokes this suspending function with [receiver] directly in the current thread and
 * returns its result or the suspension marker.
 */
fun <R, T> (suspend R.() -> T).invokeUnintercepted(
        receiver: R,
        completion: Continuation<T>
): Any? {
    // The completion is wrapped so that a failed result is rethrown before it reaches the caller.
    val wrappedCompletion = createResultContinuation(h_2.a(completion))
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrappedCompletion)
}

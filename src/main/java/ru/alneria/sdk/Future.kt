package ru.alneria.sdk

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits for the operation to complete and returns a result.
 */
suspend fun <T> Future<T>.await(): T = suspendCancellableCoroutine { continuation ->
    onComplete(
        DirectExecutor,
        { continuation.resume(it) },
        { continuation.resumeWithException(it) },
    )
    // When the waiting coroutine is cancelled, the future is closed rather than left open.
    continuation.invokeOnCancellation { close() }
}

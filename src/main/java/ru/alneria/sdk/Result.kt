package ru.alneria.sdk

/**
 * Result of an operation.
 *
 * @param S Type of value produced.
 * @param E Type of error produced.
 */
sealed class Result<out S, out E> {
    /**
     * A success containing an intermediate result.
     * 
     * @property value Result's value.
     */
    data class Success<out S>(val value: S) : Result<S, Nothing>()

    /**
     * A failed result, for example, an error or cancellation.
     * 
     * @property error Error.
     */
    data class Failure<out E>(val error: E) : Result<Nothing, E>()

    /**
     * Also null for a Success holding null, so null doesn't prove failure.
     */
    fun getOrNull() = if (this is Success) value else null

    fun errorOrNull() = if (this is Failure) error else null

    fun isSuccess() = this is Success

    fun isFailure() = this is Failure

    /**
     * Both branches return Unit; use map to produce a value.
     */
    inline fun fold(onSuccess: (value: S) -> Unit, onFailure: (error: E) -> Unit) = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(error)
    }

    inline fun <T> map(
            transform: (value: S) -> T,
    ): Result<T, E> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }
}

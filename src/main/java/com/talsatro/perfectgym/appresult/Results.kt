package com.talsatro.perfectgym.appresult

import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.gson
import io.reactivex.Observable
import retrofit2.HttpException

/** Any failed load or call; [notify] tells whether the user is shown its message. */
interface Failure {
    val message: String?
    val throwable: Throwable?
    val notify: Boolean get() = true
}

interface CallSuccess

interface CallFailure : Failure

/**
 * The result of an API call as a value. Success and Failure are built through the companion's functions, which
 * give an ApiResult, so that a call's success and its failure fit one stream.
 */
sealed class ApiResult<out T> {
    class Success<out T> private constructor(val data: T, @Suppress("UNUSED_PARAMETER") marker: Unit) : ApiResult<T>(), CallSuccess {
        internal companion object {
            fun <T> of(data: T) = Success(data, Unit)
        }

        override fun equals(other: Any?) = other is Success<*> && other.data == data
        override fun hashCode() = data.hashCode()
        override fun toString() = "Success($data)"
    }

    class Failure<out T> private constructor(
            override val message: String?,
            override val throwable: Throwable?,
            override val notify: Boolean,
            /** The error code the API sent with an HTTP error, for example "AccountNotFound". */
            val code: String?
    ) : ApiResult<T>(), CallFailure {
        internal companion object {
            fun of(throwable: Throwable?, message: String?, notify: Boolean = true): Failure<Nothing> {
                val error = throwable?.apiError()
                return Failure(message ?: error?.message ?: throwable?.message, throwable, notify, error?.code)
            }
        }

        override fun toString() = "Failure($code, $message)"
    }

    companion object {
        fun <T> Success(data: T): ApiResult<T> = Success.of(data)
        fun Failure(throwable: Throwable, notify: Boolean = true): ApiResult<Nothing> = Failure.of(throwable, null, notify)
        fun <T> Failure(message: String): ApiResult<T> = Failure.of(null, message)
        fun Failure(message: String, throwable: Throwable?): ApiResult<Nothing> = Failure.of(throwable, message)
    }
}

private class ApiError(val code: String?, val message: String?)

private fun Throwable.apiError(): ApiError? = (this as? HttpException)?.response()?.errorBody()?.string()
        ?.let { body -> runCatching { gson.fromJson(body, ApiError::class.java) }.getOrNull() }

val apiSuccessEmpty: ApiResult<EmptyResponse> = ApiResult.Success(EmptyResponse)

/** An HTTP 401: the token is no longer accepted. */
fun Failure.isUserUnauthorized(): Boolean = (throwable as? HttpException)?.code() == 401

sealed class DbLoadResult<out T> {
    data class Success<out T>(val data: T) : DbLoadResult<T>()
    object Empty : DbLoadResult<Nothing>()
    data class Failure(override val throwable: Throwable) : DbLoadResult<Nothing>(),
            com.talsatro.perfectgym.appresult.Failure {
        override val message: String? get() = throwable.message
    }
}

sealed class FetchDataResult<out T> {
    data class Success<out T>(val data: T) : FetchDataResult<T>()
    data class Failure(override val throwable: Throwable) : FetchDataResult<Nothing>(),
            com.talsatro.perfectgym.appresult.Failure {
        override val message: String? by lazy { ApiResult.Failure.of(throwable, null).message }
    }
}

/** The loaded data; [empty] for Empty; failed loads are left out. */
fun <T> Observable<out DbLoadResult<T>>.dataOr(empty: T): Observable<T> =
        filter { it !is DbLoadResult.Failure }.map { if (it is DbLoadResult.Success) it.data else empty }

/** The loaded data, or null for Empty; failed loads are left out. */
fun <T> Observable<out DbLoadResult<T>>.loadedOrNull(): Observable<Optional<T>> =
        filter { it !is DbLoadResult.Failure }.map { Optional((it as? DbLoadResult.Success)?.data) }

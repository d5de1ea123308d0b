package com.talsatro.perfectgym.util

import com.jakewharton.rxrelay2.Relay
import com.talsatro.perfectgym.DI
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

fun log(message: String, level: LogLevel = LogLevel.DEBUG) = DI.provideLogger()(message, level)

/** Subscribes for the app's lifetime; an error is logged and ends only this subscription. */
fun <T> Observable<T>.subscribeForever(onNext: (T) -> Unit): Disposable =
        subscribe(onNext) { log("subscribeForever: $it", LogLevel.ERROR) }

fun <T> Observable<T>.subscribeForever(consumer: Consumer<in T>): Disposable =
        subscribe(consumer, Consumer { log("subscribeForever: $it", LogLevel.ERROR) })

/** Shares one upstream subscription, made now and never dropped, so no value is missed; late subscribers get the latest value. */
fun <T> Observable<T>.shareStatesForever(): Observable<T> = replay(1).also { it.connect() }

/** Like shareStatesForever, but late subscribers get only what comes after they subscribe. */
fun <T> Observable<T>.shareEventsForever(): Observable<T> = publish().autoConnect()

fun <T : Any> Observable<Optional<T>>.filterNotNull(): Observable<T> = filter { it.value != null }.map { it.value!! }

fun <T> Observable<T>.startWithNull(): Observable<Optional<T>> = map { Optional<T>(it) }.startWith(Optional(null))

fun <T, R> Observable<T>.mapToLatestFrom(other: Observable<R>): Observable<R> = pairWithLatestFrom(other).map { it.second }

@Suppress("UNCHECKED_CAST")
fun <T, R> Observable<T>.pairWithLatestFrom(other: Observable<R>): Observable<Pair<T, R>> =
        (this as Observable<Any>).withLatestFrom(other as Observable<Any>, BiFunction { value: Any, latest: Any -> (value as T) to (latest as R) })

/** Passes a value only when the latest value of [other] is true. */
fun <T> Observable<T>.filterByOther(other: Observable<Boolean>): Observable<T> =
        pairWithLatestFrom(other).filter { it.second }.map { it.first }

fun <T, U> Observable<T>.filterByOther(other: Observable<U>, predicate: (U) -> Boolean): Observable<T> =
        filterByOther(other.map(predicate))

/**
 * For each value of this stream, the first value [other] emits after it, one for one and in order.
 * What [other] replays or emits with no value waiting is skipped.
 */
fun <T, U> Observable<T>.afterEachOneInOrderS(other: Observable<U>, scheduler: Scheduler): Observable<U> =
        Observable.merge(map { null.optional }, other.map { it.optional })
                .scan(Pair(0, Optional<U>(null))) { (waiting, _), next ->
                    when {
                        next.isNull() -> waiting + 1 to null.optional
                        waiting > 0 -> waiting - 1 to next
                        else -> 0 to null.optional
                    }
                }
                .map { it.second }
                .filter { it.isNotNull() }
                .map { it.value!! }
                .observeOn(scheduler)

data class Quadruple<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)

fun <A : Any, B : Any, C : Any> Observable<A>.combineLatest(b: Observable<B>, c: Observable<C>): Observable<Triple<A, B, C>> =
        Observable.combineLatest(this, b, c, io.reactivex.functions.Function3 { x: A, y: B, z: C -> Triple(x, y, z) })

fun <A : Any, B : Any, C : Any, D : Any> combineLatest(a: Observable<A>, b: Observable<B>, c: Observable<C>, d: Observable<D>): Observable<Quadruple<A, B, C, D>> =
        Observable.combineLatest(a, b, c, d, io.reactivex.functions.Function4 { w: A, x: B, y: C, z: D -> Quadruple(w, x, y, z) })

/** Maps each list to the latest values of [f] for all its items, in the list's order. */
@Suppress("UNCHECKED_CAST")
fun <T, R : Any> Observable<List<T>>.mapWithObservable(f: (T) -> Observable<R>): Observable<List<R>> = switchMap { list ->
    if (list.isEmpty()) Observable.just(emptyList())
    else Observable.combineLatest(list.map(f)) { values -> values.map { it as R } }
}

fun <T> Observable<T>.logOnNext(tag: String): Observable<T> = doOnNext { log("$tag $it") }

fun <T : Any> Relay<T>.put(value: T) = accept(value)

fun Boolean?.orFalse() = this ?: false

fun String.isValidUrl(): Boolean = runCatching { java.net.URL(this).toURI() }.isSuccess

fun Instant.toLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(this, DI.provideTimeZoneId())

fun Instant.toLocalDate(): LocalDate = toLocalDateTime().toLocalDate()

/** The last moment of this instant's day in the app's time zone. */
fun Instant.atEndOfDay(): Instant = toLocalDate().atTime(LocalTime.MAX).atZone(DI.provideTimeZoneId()).toInstant()

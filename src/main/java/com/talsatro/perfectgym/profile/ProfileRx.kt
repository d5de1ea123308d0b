package com.talsatro.perfectgym.profile

import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable

// Helpers shared by the profile, check-in and notifications models.

/** Writes each value; emits the failed writes. */
fun <T> Observable<T>.writeDb(write: (T) -> Completable): Observable<Failure> =
        flatMap { write(it).toObservable<Failure>().onErrorReturn { e -> DbLoadResult.Failure(e) } }

/** True from each start until the next end; false at first. */
fun busyS(startS: Observable<*>, endS: Observable<*>): Observable<Boolean> =
        Observable.merge(startS.map { true }, endS.map { false }).startWith(false).distinctUntilChanged().shareStatesForever()

/** For fetches of data that belong to the member, not to a company or remote account. */
val noIdS: Observable<Optional<Long>> = Observable.just(Optional(null))

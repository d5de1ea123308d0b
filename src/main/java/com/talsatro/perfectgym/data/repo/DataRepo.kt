/*
 * Every public operation goes through fetch: a trigger or id stream is paired with the latest
 * token, the API call runs on the io scheduler, and calls are made one after another, so results
 * keep trigger order. Booking and cancelling then re-sync the affected data types through refresh
 * before the result is emitted, while data fetches save through sync, which checks db.clears so
 * that a clear that happened meanwhile wins.
 */
package com.talsatro.perfectgym.data.repo

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.data.ClassBookingInfo
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareEventsForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

/** Brings API data into the database; each call gives one result per trigger and never an error. */
class DataRepo(private val api: PerfectGymApi, private val db: PerfectGymDb) {

    /**
     * streamS emits a Success or Failure per accepted trigger; a trigger dropped for a missing
     * token emits nothing.
     */
    class Fetch<T>(val streamS: Observable<FetchDataResult<T>>)

    /**
     * For each value of [valueS], [call] with the latest token. Without a token there is no result, or a Failure
     * when [failWithoutToken].
     */
    private fun <V, T> fetch(tokenS: Observable<Optional<String>>, valueS: Observable<V>, failWithoutToken: Boolean = false,
                             call: (String, V) -> Single<T>) = Fetch(
            valueS.withLatestFrom(tokenS) { value, token -> value to token.value }
                    .filter { failWithoutToken || it.second != null }
                    .concatMapSingle { (value, token) ->
                        Single.defer { call(token ?: throw IllegalStateException(DI.translate(R.string.android_error_not_logged)), value) }
                                .subscribeOn(Schedulers.io())
                                .map<FetchDataResult<T>> { FetchDataResult.Success(it) }
                                .onErrorReturn { FetchDataResult.Failure(it) }
                    }
                    .shareEventsForever())

    /** The value of [valueS] at each trigger; withLatestFrom subscribes to [valueS] first, so both may come from one event. */
    private fun <V> Observable<Unit>.latest(valueS: Observable<V>) = withLatestFrom(valueS) { _, value -> value }

    /** Saves what the API holds, unless the member's data was cleared (a logout, another membership) meanwhile. */
    private fun sync(token: String, type: DataType, companyId: Long?, remoteId: Long?): Completable = db.clears.let { clears ->
        api.sync(token, type, companyId, remoteId).flatMapCompletable { if (db.clears == clears) db.save(it) else Completable.complete() }
    }

    /** Refreshes [types] for the selected remote account after the member changed them; a failure here is not the action's. */
    private fun refresh(token: String, vararg types: DataType): Completable = Completable.defer {
        // Read inside defer, so the lookup happens when the refresh runs, and a database exception
        // becomes an error that onErrorComplete swallows instead of being thrown.
        val remote = db.selectedRemoteAccount()
        // Types sync one after another, e.g. Classes then Bookings; a failure stops the rest. With
        // no selected account both ids are null.
        Observable.fromArray(*types).concatMapCompletable { sync(token, it, remote?.companyId, remote?.remoteId) }
    }.onErrorComplete()

    /**
     * failWithoutToken is set, so a trigger without a token yields a Failure with the not-logged
     * message; the result is the API's booking response, emitted only after the refresh completes.
     */
    fun bookClass(userTokenS: Observable<Optional<String>>, classesIdS: Observable<Long>, triggerS: Observable<Unit>) =
            fetch(userTokenS, triggerS.latest(classesIdS), true) { token, classesId ->
                api.bookClass(token, classesId).flatMap { refresh(token, DataType.Classes, DataType.Bookings).toSingleDefault(it) }
            }

    /**
     * Only the booking id goes to the API; the classes id in the pair is unused here.
     */
    fun cancelClassBooking(userTokenS: Observable<Optional<String>>, bookingAndClassesIdS: Observable<Pair<Long, Long>>,
                           triggerS: Observable<Unit>): Fetch<ClassBookingInfo> =
            fetch(userTokenS, triggerS.latest(bookingAndClassesIdS), true) { token, (bookingId, _) ->
                api.cancelClassBooking(token, bookingId).flatMap { refresh(token, DataType.Classes, DataType.Bookings).toSingleDefault(it) }
            }

    /**
     * A trigger that comes before both id streams have emitted is dropped, since withLatestFrom
     * has no value yet; a trigger without a token is dropped silently. Success carries only Unit.
     */
    fun fetchData(type: DataType, userTokenS: Observable<Optional<String>>, selectedCompanyIdS: Observable<Optional<Long>>,
                  remoteIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>) =
            fetch(userTokenS, triggerS.latest(Observables.combineLatest(selectedCompanyIdS, remoteIdS))) { token, (companyId, remoteId) ->
                sync(token, type, companyId.value, remoteId.value).toSingleDefault(Unit)
            }

    fun fetchBookingsData(userTokenS: Observable<Optional<String>>, selectedCompanyIdS: Observable<Optional<Long>>,
                          remoteIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>) =
            fetchData(DataType.Bookings, userTokenS, selectedCompanyIdS, remoteIdS, triggerS)

    fun fetchClassesRatings(userTokenS: Observable<Optional<String>>, selectedCompanyIdS: Observable<Optional<Long>>,
                            remoteIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>) =
            fetchData(DataType.Ratings, userTokenS, selectedCompanyIdS, remoteIdS, triggerS)

    /**
     * Each classes id is itself the trigger; saveParticipants replaces what is stored for that
     * class.
     */
    fun fetchParticipants(userTokenS: Observable<Optional<String>>, classesIdS: Observable<Long>) =
            fetch(userTokenS, classesIdS) { token, classesId ->
                api.classParticipants(token, classesId).flatMap { db.saveParticipants(classesId, it).toSingleDefault(Unit) }
            }

    /**
     * Emits the id of the created booking, taken from the API response.
     */
    fun bookPersonalTraining(userTokenS: Observable<Optional<String>>, trainingIdS: Observable<Long>) =
            fetch(userTokenS, trainingIdS, true) { token, trainingId ->
                api.bookPersonalTraining(token, trainingId).flatMap { refresh(token, DataType.PersonalTrainings).toSingleDefault(it.id) }
            }

    /**
     * Emits the booking id that was passed in, since the API response is not used.
     */
    fun cancelPersonalTraining(userTokenS: Observable<Optional<String>>, bookingIdS: Observable<Long>) =
            fetch(userTokenS, bookingIdS, true) { token, bookingId ->
                api.cancelPersonalTraining(token, bookingId).flatMap { refresh(token, DataType.PersonalTrainings).toSingleDefault(bookingId) }
            }
}

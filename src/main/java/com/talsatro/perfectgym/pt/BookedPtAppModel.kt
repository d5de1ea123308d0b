/*
 * Lists the member's upcoming personal trainings. Personal training data is fetched for the
 * selected account at start, on an account change, and after each booking or cancelling, while
 * logged in. The trigger is a published stream, connected only after both the fetch and the busy
 * flag subscribe. Stored bookings are joined with trainers and clubs, and no commands are
 * produced.
 */
package com.talsatro.perfectgym.pt

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.clubs.busyS
import com.talsatro.perfectgym.clubs.remoteIdS
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.BookedPersonalTraining
import com.talsatro.perfectgym.data.BookedPtAppOutput
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbPersonalTrainingBooking
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.Trainer
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

@Suppress("UNUSED_PARAMETER")
fun bookedPtAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        selectedCompanyIdS: Observable<Optional<Long>>,
        selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        clubsS: Observable<List<DbClub>>,
        trainersS: Observable<List<Trainer>>,
        dataRepo: DataRepo,
        personalTrainingBookingsS: Observable<DbLoadResult<List<DbPersonalTrainingBooking>>>,
        lastBookingResultS: Observable<Optional<FetchDataResult<Long>>>,
        lastCancellingResultS: Observable<Optional<FetchDataResult<Long>>>
): Pair<BookedPtAppOutput, Observable<AppCommand>> {
    // Repeats of the same account are dropped, so they trigger no refresh.
    val remoteIdS = selectedRemoteAccountS.remoteIdS().distinctUntilChanged()
    // At start and on an account change, and after each booking or cancelling, while logged in; like the fetch, none
    // before the ids are known. Connected once both the fetch and the busy flag listen, so neither misses the first one.
    val refreshC = Observable.merge(remoteIdS.map { }, lastBookingResultS.filter { it.isNotNull() }.map { },
            lastCancellingResultS.filter { it.isNotNull() }.map { })
            .withLatestFrom(Observables.combineLatest(tokenS, selectedCompanyIdS, remoteIdS)) { _, latest -> latest.first }
            .filter { it.isNotNull() }
            .map { }
            .publish()
    // The fetch runs on each trigger that passed the login check.
    val fetchS = dataRepo.fetchData(DataType.PersonalTrainings, tokenS, selectedCompanyIdS, remoteIdS, refreshC).streamS
    // Busy from a trigger until the fetch result that follows it.
    val isBusyS = busyS(refreshC, fetchS)
    // Until this call no trigger passes at all.
    refreshC.connect()

    // Not yet over, soonest first; the clock is read at each change of the bookings, clubs or trainers.
    val upcomingS = Observables.combineLatest(personalTrainingBookingsS.dataOr(emptyList()), clubsS, trainersS) { bookings, clubs, trainers ->
        val now = Instant.now()
        // A booking counts until its end. One from 10:00 to 11:00 read at 10:30 is kept. A trainer
        // or club not found in its list is left null.
        bookings.filter { it.endDate.isAfter(now) }.sortedBy { it.startDate }.map { booking ->
            BookedPersonalTraining(booking.id, booking.typeName, booking.startDate, booking.endDate,
                    trainers.find { it.id == booking.trainerId }, clubs.find { it.id == booking.clubId })
        }
    }.distinctUntilChanged().shareStatesForever()
    // This model sends no commands.
    return BookedPtAppOutput(upcomingS, isBusyS) to Observable.empty()
}

/*
 * Runs the personal training screen for the selected club. The training types are offered only
 * while the club sells their product. Booking and cancelling go through the repository. The club's
 * trainings for the chosen trainer are asked with the latest token and again after each booking or
 * cancelling result. The outputs carry busy flags and last results for both actions, and all
 * failures become notify commands.
 */
package com.talsatro.perfectgym.pt

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.clubs.alsoSubscribed
import com.talsatro.perfectgym.clubs.busyS
import com.talsatro.perfectgym.clubs.callWithToken
import com.talsatro.perfectgym.clubs.notifyS
import com.talsatro.perfectgym.clubs.switchLoad
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.DbPersonalTrainingType
import com.talsatro.perfectgym.data.PersonalTraining
import com.talsatro.perfectgym.data.PtAppOutput
import com.talsatro.perfectgym.data.Trainer
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.startWithNull
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType

fun personalTrainingsAppModel(
        eventS: Observable<AppEvent>,
        dataRepo: DataRepo,
        tokenS: Observable<Optional<String>>,
        selectedClubIdS: Observable<Optional<Long>>,
        apiGetAllPersonalTrainings: (String, Long, Long) -> Single<List<PersonalTraining>>,
        personalTrainingTypesS: (Long) -> Observable<DbLoadResult<List<DbPersonalTrainingType>>>,
        trainersInClubS: (Long) -> Observable<DbLoadResult<List<Trainer>>>,
        availableProductsInClubS: (Long) -> Observable<DbLoadResult<List<AvailableProduct>>>,
        scheduler: Scheduler
): Pair<PtAppOutput, Observable<AppCommand>> {
    // Repeats of the same club are dropped, so the loads for it are not restarted.
    val clubIdS = selectedClubIdS.distinctUntilChanged().shareStatesForever()
    // The types that need a product only while the club sells it.
    val typesS = Observables.combineLatest(clubIdS.switchLoad(emptyList(), personalTrainingTypesS),
            clubIdS.switchLoad(emptyList(), availableProductsInClubS)) { types, products ->
        types.filter { type -> type.productId == null || products.any { it.id == type.productId } }
    }.shareStatesForever()

    // Each Book event gives the id of the training to book.
    val bookS = eventS.ofType<AppEvent.User.PersonalTrainings.Book>().map { it.trainingId }
    // Results of the bookings, each with the latest token.
    val bookResultS = dataRepo.bookPersonalTraining(tokenS, bookS).streamS
    // Each Cancel event gives the id of the booking to cancel.
    val cancelS = eventS.ofType<AppEvent.User.PersonalTrainings.Cancel>().map { it.bookingId }
    // Results of the cancellings.
    val cancelResultS = dataRepo.cancelPersonalTraining(tokenS, cancelS).streamS

    // The trainings of the club with the chosen trainer, again after each booking or cancelling.
    val trainings = Observables.combineLatest(clubIdS.filterNotNull(),
            eventS.ofType<AppEvent.User.PersonalTrainings.ChooseTrainer>().map { it.trainerId },
            Observable.merge(bookResultS, cancelResultS).map { }.startWith(Unit)) { clubId, trainerId, _ -> clubId to trainerId }
            .callWithToken(tokenS, scheduler) { token, (clubId, trainerId) -> apiGetAllPersonalTrainings(token, clubId, trainerId) }
    // No trainings are asked until the member chooses a trainer, since the combination waits for a
    // first choice. Any booking or cancelling result, failed ones too, starts a new request. Only
    // successful answers reach the list, sorted by start and empty at first.
    val trainingsS = trainings.resultS.ofType<ApiResult.Success<List<PersonalTraining>>>().map { result -> result.data.sortedBy { it.startDate } }
            .startWith(emptyList<PersonalTraining>()).shareStatesForever()

    // The last booking and cancelling results start as null and are kept subscribed. Failures of
    // the trainings, the bookings and the cancellings are all notified.
    return PtAppOutput(trainingsS, typesS, clubIdS.switchLoad(emptyList(), trainersInClubS),
            busyS(bookS, bookResultS), bookResultS.startWithNull().shareStatesForever().alsoSubscribed(),
            busyS(cancelS, cancelResultS), cancelResultS.startWithNull().shareStatesForever().alsoSubscribed()) to
            Observable.merge(trainings.failureS, bookResultS.ofType<Failure>(), cancelResultS.ofType<Failure>()).notifyS()
}

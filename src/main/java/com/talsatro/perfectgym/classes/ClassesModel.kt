/*
 * Turns screen events and app-wide data streams into one stream of Classes.State and one stream of
 * AppEvent for the rest of the app. The class list is narrowed by available clubs, then by
 * favourites, then by the text query. Book and unbook requests first ask the app to load the
 * chosen class details, then continue only once those details match the requested id. They then
 * enter the booking flow model, or the overlapping personal-training dialog when a booked training
 * overlaps. A successful booking summary is held back until the class reload that follows the
 * booking has finished. Many intermediate streams are shared so that each upstream runs once for
 * all its subscribers.
 */
package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.account.mapToSelectedCompanyId
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.classes.booking.ClassesBookingFlow
import com.talsatro.perfectgym.classes.booking.classesBookingFlowModel
import com.talsatro.perfectgym.clubs.filterAvailable
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppModelOutput
import com.talsatro.perfectgym.data.BookedPersonalTraining
import com.talsatro.perfectgym.data.ClassBookingInfo
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.DbClassBooking
import com.talsatro.perfectgym.data.DbClassReminderDialogSettings
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbFavouritesSettings
import com.talsatro.perfectgym.data.FullClassesDetails
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.isGuestS
import com.talsatro.perfectgym.navigation.shouldFilterByFavourites
import com.talsatro.perfectgym.navigation.shouldFilterByMembership
import com.talsatro.perfectgym.pt.PtCancellingFlow
import com.talsatro.perfectgym.pt.ptCancellingFlow
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.getOverlapping
import com.talsatro.perfectgym.util.getPtOverlappingState
import com.talsatro.perfectgym.util.afterEachOneInOrderS
import com.talsatro.perfectgym.util.combineLatest
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.toLocalDateTime

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import io.reactivex.schedulers.Schedulers

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

/**
 * Passes the app model's streams to classesModel by position, so their order must match that
 * function's parameters; the scheduler is left at its Schedulers.io() default.
 */
fun classesModelImpl(appModelOutput: AppModelOutput, eventS: Observable<Classes.Event>) =
        classesModel(eventS,
                appModelOutput.currentTimeTenMinutesS,
                appModelOutput.clubs.currentFullListS,
                appModelOutput.classes.currentListS,
                appModelOutput.classes.currentFilterS,
                appModelOutput.bookedPt.upcomingBookedTrainingS,
                appModelOutput.classes.selectedClassS,
                appModelOutput.moduleS,
                appModelOutput.account.isGuestS(),
                appModelOutput.account.activeRemoteAccountsS,
                appModelOutput.account.userAccountS,
                appModelOutput.classes.bookingInProgressS,
                appModelOutput.classes.lastBookingResultS,
                appModelOutput.classes.bookingsS,
                appModelOutput.classes.isLoadingClassesS,
                appModelOutput.settings.classReminderDialogSettingsS,
                appModelOutput.favourites.settingsS,
                appModelOutput.clubs.favouriteClubS,
                appModelOutput.trainers.favouriteTrainersS,
                appModelOutput.personalTrainings.isCancellingInProgressS,
                appModelOutput.personalTrainings.lastCancellingResultS,
                appModelOutput.bookedPt.isBusyS,
                appModelOutput.classes.daysWithClassesS,
                appModelOutput.classes.daysWithBookedClassesS)

/**
 * Returns the screen state first and the outgoing app events second. The scheduler parameter lets
 * tests replace the io scheduler used for observeOn, subscribeOn and the ordering helpers.
 */
fun classesModel(eventS: Observable<Classes.Event>,
                 currentTimeS: Observable<Instant>,
                 clubsListS: Observable<List<DbClub>>,
                 classesListS: Observable<List<ClassesDetails>>,
                 classesFilterS: Observable<ClassesFilter>,
                 bookedPersonalTrainingsS: Observable<List<BookedPersonalTraining>>,
                 chosenClassesDetailsS: Observable<Optional<FullClassesDetails>>,
                 moduleS: Observable<Module>,
                 isUserAGuestS: Observable<Boolean>,
                 remoteAccountS: Observable<List<RemoteAccountDetails>>,
                 userAccountsS: Observable<Optional<DbAccount>>,
                 classesBookingInProgressS: Observable<Boolean>,
                 classesBookingResultS: Observable<Optional<FetchDataResult<ClassBookingInfo>>>,
                 classesBookingsS: Observable<List<DbClassBooking>>,
                 isLoadingClassesS: Observable<Boolean>,
                 classReminderDialogSettingsS: Observable<DbClassReminderDialogSettings>,
                 favouritesSettingsS: Observable<DbFavouritesSettings>,
                 favouriteClubsIdS: Observable<Set<Long>>,
                 favouriteTrainersIdS: Observable<Set<Long>>,
                 ptCancellingInProgressS: Observable<Boolean>,
                 ptCancellingResultS: Observable<Optional<FetchDataResult<Long>>>,
                 isLoadingBookedPtS: Observable<Boolean>,
                 daysWithClassesS: Observable<Set<LocalDate>>,
                 daysWithBookedClassesS: Observable<Set<LocalDate>>,
                 scheduler: Scheduler = Schedulers.io()): Pair<Observable<Classes.State>, Observable<AppEvent>> {

    val selectedCompanyIdS = remoteAccountS.mapToSelectedCompanyId()

    // The company id may be empty, and it is passed to filterAvailable as it is.
    // distinctUntilChanged stops an unchanged id list from re-running the club, filter and state
    // pipelines below.
    val availableClubIdsS = Observables
            .combineLatest(clubsListS.observeOn(scheduler), selectedCompanyIdS.observeOn(scheduler)) { clubs, companyId -> clubs.filterAvailable(companyId.value).map { it.id } }
            .distinctUntilChanged()
            .shareStatesForever()

    // The club restriction applies only while the module says to filter by membership.
    val classesByClubsS = filterClassesByClubs(classesListS, availableClubIdsS, moduleS.shouldFilterByMembership()).shareStatesForever()

    // The null start value lets the query combination emit before the user types anything; without
    // it, filteredClassesS and therefore the whole state would never emit.
    val queryS = eventS.ofType<Classes.Event.ChangeQuery>()
            .map { event -> event.query.optional }
            .startWith(null.optional)
            .observeOn(scheduler)

    val classesByFavouritesS = filterClassesByFavourites(classesByClubsS, moduleS.shouldFilterByFavourites(), favouritesSettingsS, favouriteClubsIdS, favouriteTrainersIdS)
            .subscribeOn(scheduler)
            .shareStatesForever()

    // The Optional is destructured to its value, so a null query leaves the list unfiltered.
    val filteredClassesS = Observables.combineLatest(classesByFavouritesS, queryS) { classes, (query) -> classes.filteredByQuery(query) }
            .shareStatesForever()

    // Shared because this stream feeds both the details request and the booking pipeline.
    val startBookingEventS = eventS.ofType<Classes.Event.StartBooking>()
            .map { it.classesId }
            .shareEventsForever()
    val startUnbookingEventS = eventS.ofType<Classes.Event.StartUnbooking>()
            .map { it.classesId }
            .shareEventsForever()
    // Both booking and unbooking begin by asking the app to load full details for that class; the
    // pipelines below wait for those details to arrive.
    val chooseDetailsForBookingS = Observable.merge(startBookingEventS, startUnbookingEventS)
            .map { AppEvent.User.Classes.ChooseClassesDetailsForBooking(it) }
            .shareEventsForever()

    // Runs once the chosen details have been updated for each unbook request. The id check drops
    // the emission when the chosen details belong to a different class, such as stale details from
    // an earlier request.
    val startUnbookingS = startUnbookingEventS
            .afterEachOneInOrderS(chosenClassesDetailsS, scheduler)
            .mapToLatestFrom(startUnbookingEventS)
            .pairWithLatestFrom(chosenClassesDetailsS)
            .filter { (classesId, chosenClassesDetailsOptional) -> chosenClassesDetailsOptional.isNotNull() && classesId == chosenClassesDetailsOptional.value?.id }
            .map { (_, chosenClassesDetailsOptional) -> chosenClassesDetailsOptional.value!! }
            .map { ClassesBookingFlow.Event.StartUnbooking(it) }
            .shareEventsForever()

    // Same gating as unbooking, but the details are then paired with any booked personal training
    // they overlap. withLatestFrom emits nothing until bookedPersonalTrainingsS has emitted at
    // least once.
    val startBookingWithPtS = startBookingEventS
            .afterEachOneInOrderS(chosenClassesDetailsS, scheduler)
            .mapToLatestFrom(startBookingEventS)
            .pairWithLatestFrom(chosenClassesDetailsS)
            .filter { (classesId, chosenClassesDetailsOptional) -> chosenClassesDetailsOptional.isNotNull() && classesId == chosenClassesDetailsOptional.value?.id }
            .map { (_, chosenClassesDetailsOptional) -> chosenClassesDetailsOptional.value!! }
            .shareEventsForever()
            .withLatestFrom(bookedPersonalTrainingsS) { classes, personalTraining ->
                PtOverlappingData(classes, classes.getOverlapping(personalTraining))
            }
            .shareEventsForever()

    // Only bookings without an overlap go straight to the booking flow; overlapping ones open the
    // overlap dialog through clickedOverlappingPtS.
    val bookingWithoutPtOverlapS = startBookingWithPtS
            .filter { (_, ptOverlapping) -> ptOverlapping == null }
            .map { (details) -> ClassesBookingFlow.Event.StartBooking(details) }

    val bookingAnswerEventS = eventS.ofType<Classes.Event.BookingAnswer>()
    val bookingAnswerFlowEventS = bookingAnswerEventS.map { ClassesBookingFlow.Event.Answer(it.confirm) }.shareEventsForever()

    // Answers, unbook starts and non-overlapping book starts are the only inputs to the booking
    // flow.
    val classesBookingFlowEventS = Observable.merge(bookingAnswerFlowEventS, startUnbookingS, bookingWithoutPtOverlapS)
    val reloadClassesFinishedS = eventS.ofType<Classes.Event.ReloadClassesFinished>()
            .map { }
            .shareEventsForever()

    val (bookingFlowStateS, bookingFlowUserEventS) = classesBookingFlowModel(classesBookingFlowEventS,
            isUserAGuestS,
            classesBookingInProgressS,
            classesBookingResultS,
            classesBookingsS,
            scheduler)

    val chooseDetailsAppEventS = eventS.ofType<Classes.Event.ChooseDetails>()
            .withLatestFrom(moduleS, BiFunction(::createChooseDetailsAppEvent))

    // One refresh request fans out into four Refresh app events, in the order Classes, Clubs,
    // PersonalTrainings, Trainers.
    val refreshEventsS = eventS.ofType<Classes.Event.RefreshClasses>()
            .flatMap { Observable.just(DataType.Classes, DataType.Clubs, DataType.PersonalTrainings, DataType.Trainers) }
            .map { AppEvent.User.Refresh(it) }

    // SelectDay and LoadClassesForDate both produce the same load event for their date.
    val selectDayAppEventS = eventS.ofType<Classes.Event.SelectDay>()
            .map { AppEvent.User.Classes.LoadClassesForDate(it.date) }

    val loadClassesForDateAppEventS = eventS.ofType<Classes.Event.LoadClassesForDate>()
            .map { AppEvent.User.Classes.LoadClassesForDate(it.date) }

    val hasFiltersS = Observables.combineLatest(Observables.combineLatest(classesFilterS, availableClubIdsS), favouritesSettingsS) { (filter, availableClubIds), settings -> hasFilters(filter, availableClubIds, settings) }

    // Failed summaries are passed through at once, while successful ones go through the reload
    // gate below.
    val nonSummaryBookingStateS = bookingFlowStateS.filter { it !is ClassesBookingFlow.State.Summary }
    val summarySuccessS = bookingFlowStateS.ofType<ClassesBookingFlow.State.Summary>()
            .filter { it.result is FetchDataResult.Success }
            .shareEventsForever()

    val summaryFailureS = bookingFlowStateS.ofType<ClassesBookingFlow.State.Summary>()
            .filter { it.result is FetchDataResult.Failure }
            .shareEventsForever()

    val bookingFlowNonAnswerEventS = classesBookingFlowEventS
            .filter { it !is ClassesBookingFlow.Event.Answer }
    // False marks a booking flow started (book or unbook), and true marks a finished class reload.
    val refreshFlagS = bookingFlowNonAnswerEventS
            .map { false }
            .mergeWith(reloadClassesFinishedS.map { true })
    // Fires once at start and then only on a false-to-true change, that is, on the first reload
    // finished after a booking flow starts. Repeated reloads with no booking in between are
    // swallowed by distinctUntilChanged.
    val reloadTriggerS = refreshFlagS
            .startWith(true)
            .distinctUntilChanged()
            .filter { it }
            .map { }
    // Non-null after a reload trigger and null after a new booking flow event, so it records
    // whether a reload has completed since the flow last started.
    val optionalResetS = Observable.merge(reloadTriggerS.map { it.optional }, bookingFlowNonAnswerEventS.map { null.optional })
    // Lets a success summary through at once when the reload already finished before the summary
    // arrived.
    val summaryAfterResetS = summarySuccessS.mapToLatestFrom(optionalResetS).filterNotNull()

    // Example: the user books, and the flow event sets the reset value to null. A success summary
    // pushes false and is held back. ReloadClassesFinished then fires reloadTriggerS, which pushes
    // true, and the summary is emitted below.
    val summaryRefreshFlagS = Observable.mergeArray(summarySuccessS.map { false }, reloadTriggerS.map { true }, summaryAfterResetS.map { true })
            .startWith(true)
            .distinctUntilChanged()
            .filter { it }

    // Re-reads the latest success summary on each gate opening. A new booking flow event clears it
    // to null, and distinctUntilChanged avoids emitting the same summary twice.
    val summaryOptionalS = summaryRefreshFlagS.mapToLatestFrom(summarySuccessS)
            .map { it.optional }
            .mergeWith(bookingFlowNonAnswerEventS.map { null.optional })
            .distinctUntilChanged()
    val summaryNonNullS = summaryOptionalS.filterNotNull()
    // The booking state shown to the UI is every non-summary state plus the summaries that have
    // passed the gate.
    val bookingFlowStateSummaryAfterRefreshS = Observable.mergeArray(nonSummaryBookingStateS, summaryNonNullS, summaryFailureS)

    val summarySuccessOptionalS = summarySuccessS
            .map { (it.result as? FetchDataResult.Success<ClassBookingInfo>).optional }
    // Only a success whose data reports signedUp counts toward the reminder dialog.
    val bookingSuccessS = summarySuccessOptionalS
            .filterNotNull()
            .filter { it.data.signedUp }
            .map { }
    val closeBookingDialogS = classesBookingFlowEventS.ofType<ClassesBookingFlow.Event.Answer>()
            .filter { bookingFlowEvent -> bookingFlowEvent.confirm }
    val openReminderAppEventS = eventS.ofType<Classes.Event.OpenClassReminderSettings>()
            .map { AppEvent.User.ChooseScreen(Screen.SETTINGS_CLASS_REMINDER) }
    // The reminder dialog shows after a sign-up success, once the user confirms to close the
    // booking dialog, and only when the reminder settings allow the dialog.
    val reminderDialogShownS = bookingSuccessS
            .afterEachOneInOrderS(closeBookingDialogS, scheduler)
            .filterByOther(classReminderDialogSettingsS) { settings: DbClassReminderDialogSettings -> settings.showDialog }
    val reminderEventsS = Observable.merge(eventS.ofType<Classes.Event.HideClassReminderDialog>(), openReminderAppEventS)
    // Starts hidden so the state combination can emit. Hiding the dialog or opening the reminder
    // settings closes it.
    val isReminderDialogVisibleS = Observable.merge(reminderDialogShownS.map { true }, reminderEventsS.map { false }).startWith(false)
    // Both hiding and opening settings also send a settings update to the app.
    val updateReminderSettingsS = reminderEventsS
            .map { AppEvent.User.Settings.UpdateClassReminderDialogSettings }

    val ptStartCancellingS = eventS.ofType<Classes.Event.PtStartCancelling>()
            .shareEventsForever()
    // The overlap dialog closes when hidden or when the user starts cancelling the overlapping
    // training.
    val overlappingPtClosedS = Observable.merge(eventS.ofType<Classes.Event.HideOverlappingPtDialog>(), ptStartCancellingS)
            .map { null.optional }
    val clickedOverlappingPtS = startBookingWithPtS.map { (_, personalTraining) -> personalTraining.optional }
    // Needs a non-null user account before an overlap state can be built. The null start value
    // keeps the state combination from waiting for a first booking attempt.
    val overlappingPtStateS = clickedOverlappingPtS
            .pairWithLatestFrom(userAccountsS.filterNotNull())
            .map { (personalTraining, account) -> getPtOverlappingState(personalTraining, account) }
            .mergeWith(overlappingPtClosedS)
            .startWith(null.optional)
            .shareStatesForever()

    // Cancels the training that overlapped the most recent booking attempt; when that attempt had
    // no overlap, the value is null and is dropped below.
    val cancelPtBookingS = ptStartCancellingS
            .mapToLatestFrom(startBookingWithPtS)
            .map { it.bookedPersonalTraining.optional }
    val startPtCancellingS = cancelPtBookingS.filterNotNull()
            .map { PtCancellingFlow.Event.Start(it.bookingId) }

    // Cancel events forwarded from the screen and cancels started from the overlap dialog share
    // one input to the cancelling flow.
    val ptCancellingFlowEventS = Observable.merge(eventS.ofType<Classes.Event.PtCancelling>().map { it.event }, startPtCancellingS)
            .shareEventsForever()

    val (ptCancellingStateS, ptCancellingUserEventsS) = ptCancellingFlow(
            ptCancellingFlowEventS,
            ptCancellingInProgressS, ptCancellingResultS, bookedPersonalTrainingsS, scheduler)

    val chooseFilterScreenS = eventS.ofType<Classes.Event.ChooseClassesFilter>()
            .map { AppEvent.User.ChooseScreen(Screen.CLASSES_FILTER) }

    // Every outgoing app event from this screen is merged here and shared so that all subscribers
    // see one subscription.
    val userEventsS = Observable.mergeArray(
            bookingFlowUserEventS,
            ptCancellingUserEventsS,
            chooseDetailsForBookingS,
            chooseDetailsAppEventS,
            refreshEventsS,
            chooseFilterScreenS,
            loadClassesForDateAppEventS,
            openReminderAppEventS,
            selectDayAppEventS,
            updateReminderSettingsS)
            .shareEventsForever()

    // The screen shows loading while either the booked trainings or the classes are loading.
    val isLoadingS = Observables.combineLatest(isLoadingBookedPtS, isLoadingClassesS) { isLoadingBookedPt, isLoadingClasses -> isLoadingBookedPt || isLoadingClasses }.shareStatesForever()

    // Inputs are grouped into three combinations of at most four streams. The state emits only
    // after every input has emitted once, which is why several inputs above start with a value.
    val listInputsS = combineLatest(isLoadingS, classesFilterS, filteredClassesS, currentTimeS)
    val dialogInputsS = combineLatest(hasFiltersS, bookingFlowStateSummaryAfterRefreshS, isReminderDialogVisibleS, overlappingPtStateS)
    val ptInputsS = Observables.combineLatest(ptCancellingStateS, daysWithClassesS, daysWithBookedClassesS)
    val stateS = Observable.combineLatest(listInputsS, dialogInputsS, ptInputsS) { listInputs, dialogInputs, ptInputs ->
        val (isClassesBusy, filter, currentClassesList, currentTime) = listInputs
        val (hasFilters, bookingStateS, isReminderDialogVisible, ptOverlapping) = dialogInputs
        val (ptCancellingState, daysWithClasses, daysWithBookedClasses) = ptInputs
        // The current time is reduced to a local date, and only the filter's tag is passed on.
        Classes.State(isClassesBusy,
                filter.tag,
                currentClassesList,
                currentTime.toLocalDateTime().toLocalDate(),
                hasFilters,
                bookingStateS,
                isReminderDialogVisible,
                ptOverlapping.value,
                ptCancellingState,
                daysWithClasses,
                daysWithBookedClasses)
    }

    return Pair(stateS, userEventsS)
}

/**
 * The CLASSES module opens single-class details; every other module opens the details of the class
 * type for the same id.
 */
private fun createChooseDetailsAppEvent(chooseDetails: Classes.Event.ChooseDetails, module: Module): AppEvent =
        when (module) {
            Module.CLASSES -> AppEvent.User.Classes.ChooseClassesDetails(chooseDetails.details.id)
            else -> AppEvent.User.Classes.ChooseClassesOfTypeDetails(chooseDetails.details.id)
        }

/**
 * When shouldFilter is false the list passes unchanged, even if the available club ids are empty.
 */
private fun filterClassesByClubs(classesListS: Observable<List<ClassesDetails>>, availableClubIds: Observable<List<Long>>, shouldFilterS: Observable<Boolean>): Observable<List<ClassesDetails>> =
        Observables.combineLatest(Observables.combineLatest(classesListS, availableClubIds), shouldFilterS) { (classes, clubIds), shouldFilter ->
            if (shouldFilter) classes.filter { clubIds.contains(it.clubId) } else classes
        }

/**
 * Matching is case-insensitive with the locale from DI and looks in the name or the trainer name.
 * A null or blank query keeps every class, and a null trainer name only fails the trainer check.
 */
private fun List<ClassesDetails>.filteredByQuery(query: String?): List<ClassesDetails> =
        if (query.isNullOrBlank()) this else filter {
            it.name.toLowerCase(DI.provideLocale()).contains(query.toLowerCase(DI.provideLocale())) ||
                    it.trainerName?.toLowerCase(DI.provideLocale())
                            ?.contains(query.toLowerCase(DI.provideLocale())) == true
        }

/**
 * Each enabled favourite category narrows the list further, so a class must pass all enabled ones;
 * disabled categories let every class through. Example: with clubs and trainers both enabled, a
 * class at favourite club 5 with a non-favourite trainer is removed.
 */
fun filterClassesByFavourites(
        classesListS: Observable<List<ClassesDetails>>,
        shouldFilterS: Observable<Boolean>,
        favouritesSettingsS: Observable<DbFavouritesSettings>,
        favouriteClubsIdS: Observable<Set<Long>>,
        favouriteTrainersIdS: Observable<Set<Long>>
): Observable<List<ClassesDetails>> = Observables.combineLatest(
        Observables.combineLatest(classesListS, shouldFilterS),
        favouritesSettingsS.combineLatest(favouriteClubsIdS, favouriteTrainersIdS))
        { (classes, shouldFilter), (favouritesSettings, favouriteClubsId, favouriteTrainersId) ->
            if (shouldFilter) {
                classes
                        .filter {
                            !favouritesSettings.isFavouriteClubsEnabled
                                    || favouriteClubsId.contains(it.clubId)
                        }
                        .filter {
                            !favouritesSettings.isFavouriteTrainersEnabled
                                    || favouriteTrainersId.contains(it.trainerId)
                        }
                        .filter {
                            !favouritesSettings.isFavouriteClassesEnabled
                                    || it.isFavourite
                        }
            } else {
                classes
            }
        }

/**
 * True when any favourites category is on, which hasFilters counts as an active filter.
 */
private fun DbFavouritesSettings.isTurnedOn() =
        isFavouriteClassesEnabled
                || isFavouriteClubsEnabled
                || isFavouriteTrainersEnabled

/**
 * Example: available clubs [1, 2, 3] with selected [1, 2] gives false from containsAll, so filters
 * are reported. A null selection never counts as a club filter, because null == false is false.
 */
private fun hasFilters(classesFilter: ClassesFilter, availableClubIds: List<Long>, favouritesSettings: DbFavouritesSettings) =
        classesFilter.selectedClubsIds?.containsAll(availableClubIds) == false || favouritesSettings.isTurnedOn()

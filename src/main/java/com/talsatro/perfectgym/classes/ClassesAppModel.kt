/*
 * Builds the reactive model for the gym classes feature: user events such as booking, cancelling,
 * rating, dismissing a rating, picking a date or club, selecting a class and asking for a
 * streaming link are turned into repository fetches, API calls and query filters. Events flow from
 * eventS into filter builders (composeClassesFilterS, composeDaysFilterS) and then into the
 * injected loader functions. Their results are collapsed into display streams by
 * composeClassesAppOutput and, for failures and navigation, into AppCommands. The only mutable
 * state is classesDetailsUpdatesRelay, which accumulates loaded classes across date changes and is
 * emptied when the club selection or tag changes.
 */
package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.CallSuccess
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.appresult.apiSuccessEmpty
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ClassBookingInfo
import com.talsatro.perfectgym.data.ClassesAppOutput
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.DaysFilter
import com.talsatro.perfectgym.data.DbClassBooking
import com.talsatro.perfectgym.data.DbClassesParticipant
import com.talsatro.perfectgym.data.DbClassesTag
import com.talsatro.perfectgym.data.DbClassesVisit
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.FullClassesDetails
import com.talsatro.perfectgym.data.OpenBrowser
import com.talsatro.perfectgym.data.RefreshType
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.ShowInstagramProfile
import com.talsatro.perfectgym.data.StreamingLink
import com.talsatro.perfectgym.data.filterRefresh
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.ofLifecycle
import com.talsatro.perfectgym.data.ofSelectedClasses
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.entitiesendpoint.requests.RateClassParams
import com.talsatro.perfectgym.util.LifecycleCallbackType
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.atEndOfDay
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.isValidUrl
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.orFalse
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.put
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.startWithNull
import com.talsatro.perfectgym.util.subscribeForever
import com.talsatro.perfectgym.util.toLocalDate
import com.talsatro.perfectgym.util.toLocalDateTime
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

// Participants with a valid Instagram profile first, then those with a photo, then by first name.
val participantsComparator: Comparator<DbClassesParticipant> = Comparator { lhs, rhs ->
    when {
        // The profile rules fire only when exactly one side has an instagramUrl that passes
        // isValidUrl; a null URL goes through orFalse, and if both or neither pass, the photo
        // rules are tried next.
        lhs.instagramUrl?.isValidUrl().orFalse() && !rhs.instagramUrl?.isValidUrl().orFalse() -> -1
        !lhs.instagramUrl?.isValidUrl().orFalse() && rhs.instagramUrl?.isValidUrl().orFalse() -> 1
        // Photo presence decides only when exactly one side has a photoUrl; otherwise first names
        // are compared with the injected collator, and a null name is compared as an empty string.
        lhs.photoUrl != null && rhs.photoUrl == null -> -1
        lhs.photoUrl == null && rhs.photoUrl != null -> 1
        else -> DI.provideCollator().compare(
            lhs.firstName ?: "",
            rhs.firstName ?: ""
        )
    }
}

/**
 * Every stream is wired once here. The loader parameters take a filter or id and return a stream,
 * and each switchMap below drops the previous loader's stream when a new key arrives.
 */
fun classesAppModel(
    eventS: Observable<AppEvent>,
    dataRepo: DataRepo,
    moduleS: Observable<Module>,
    userTokenS: Observable<Optional<String>>,
    selectedClubsIdsS: Observable<Optional<List<Long>>>,
    currentTimeS: Observable<Instant>,
    selectedCompanyIdS: Observable<Optional<Long>>,
    selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
    classesDetailsS: (ClassesFilter) -> Observable<DbLoadResult<List<ClassesDetails>>>,
    classDetailsS: (Long) -> Observable<DbLoadResult<FullClassesDetails?>>,
    upcomingClassesS: (Instant, Long?) -> Observable<DbLoadResult<List<FullClassesDetails>>>,
    participantsOfClassesS: (Long) -> Observable<DbLoadResult<List<DbClassesParticipant>>>,
    unratedClassesVisitsS: Observable<DbLoadResult<List<DbClassesVisit>>>,
    classBookingsS: Observable<DbLoadResult<List<DbClassBooking>>>,
    daysWithClassesS: (DaysFilter) -> Observable<DbLoadResult<Set<LocalDate>>>,
    daysWithBookedClassesS: (DaysFilter) -> Observable<DbLoadResult<Set<LocalDate>>>,
    apiRateClasses: (String, RateClassParams) -> Single<EmptyResponse>,
    apiDismissClassRating: (String, Long) -> Single<EmptyResponse>,
    apiGenerateStreamingLink: (String, Long) -> Single<StreamingLink>,
    scheduler: Scheduler
): ClassesAppModelOutput {
    // Holds the set of classes accumulated so far. The default empty set matters because
    // withLatestFrom drops new load results until the relay has a value.
    val classesDetailsUpdatesRelay =
        BehaviorRelay.createDefault<Set<ClassesDetails>>(emptySet())

    val bookRequestS =
        eventS.ofType(AppEvent.User.Classes.Book::class.java)
    // The class id and a bare Unit trigger are passed to bookClass as separate streams, both
    // derived from the same Book event.
    val bookRequestClassesIdS = bookRequestS.map { it.classesId }
    val bookRequestTriggerS = bookRequestS.map { Unit }
    val bookingResultS =
        dataRepo.bookClass(userTokenS, bookRequestClassesIdS, bookRequestTriggerS).streamS

    // The pair carries the bookingId to cancel along with its classesId. It is used three times:
    // by cancelClassBooking, by the cancel trigger and by bookingInProgressS.
    val unbookRequestS =
        eventS.ofType(AppEvent.User.Classes.Unbook::class.java).map { it.bookingId to it.classesId }
            .shareEventsForever()
    val cancelBookRequestTriggerS = unbookRequestS.map { Unit }
    val cancelBookingResultS =
        dataRepo.cancelClassBooking(userTokenS, unbookRequestS, cancelBookRequestTriggerS).streamS

    // A missing account and an account without a remoteId both give an empty Optional, because of
    // the ?. chain.
    val remoteIdS =
        selectedRemoteAccountS
            .map { it.value?.remoteId.optional }.shareStatesForever()
    // Starts with an empty value so the output has a last booking result before any booking or
    // cancel finishes.
    val lastBookingResultS =
        Observable.merge(bookingResultS, cancelBookingResultS)
            .startWithNull()
            .shareStatesForever()
    // Emits a trigger on subscription, again for the initial empty value of lastBookingResultS,
    // and once per later booking or cancel result. This makes bookings refetch after every change.
    val bookingResultTriggerS: Observable<Unit> =
        lastBookingResultS
            .map { Unit }
            .startWith(Unit)

    // Refetches bookings for the current token, company and remote account on each trigger.
    val fetchBookings =
        dataRepo.fetchBookingsData(
            userTokenS,
            selectedCompanyIdS,
            remoteIdS,
            bookingResultTriggerS.shareEventsForever()
        )

    // Opening either the classes screen or the classes-of-type screen resets the day to today.
    val useClassesTabS = eventS.ofLifecycle(Screen.CLASSES, LifecycleCallbackType.CREATE)
    val useClassesOfTypeS = eventS.ofLifecycle(Screen.CLASSES_OF_TYPE, LifecycleCallbackType.CREATE)
    val dateChangedS =
        eventS.ofType(AppEvent.User.Classes.LoadClassesForDate::class.java)
    val defaultDateS = useClassesTabS.mergeWith(useClassesOfTypeS)
        .mapToLatestFrom(currentTimeS)
        .map {
            // Example: a current time of 15:30 local becomes 00:00 of that day in the app time
            // zone, as an Instant.
            it.toLocalDate().atStartOfDay(DI.provideTimeZoneId())
                .toInstant()
        }
        .observeOn(scheduler)
    // A date chosen by the user and the default date both end up as a start-of-day Instant.
    // distinctUntilChanged keeps reopening a screen on the same day from issuing a new filter.
    val currentDayStartS = dateChangedS
        .map {
            it.date.atStartOfDay(DI.provideTimeZoneId())
                .toInstant()
        }
        .mergeWith(defaultDateS)
        .distinctUntilChanged()
        .shareStatesForever()

    val clubChangedS =
        eventS.ofType(AppEvent.User.Classes.ChooseClubClasses::class.java)

    val classesFilterS =
        composeClassesFilterS(
            moduleS,
            clubChangedS,
            selectedClubsIdsS,
            currentDayStartS,
            currentTimeS
        )
            .shareStatesForever()

    // Clears the accumulated classes whenever the selected clubs or the tag change.
    classesFilterS
        .scan((ClassesFilter() to ClassesFilter())) { acc, current -> acc.second to current }
        .map { acc -> acc.first.selectedClubsIds != acc.second.selectedClubsIds || acc.first.tag != acc.second.tag }
        .filter { it }
        .map { emptySet<ClassesDetails>() }
        .subscribeForever(classesDetailsUpdatesRelay)

    // Returns a loading flag together with the raw load results for each filter.
    val (isLoadingClassesS, classesDetailsResultS) =
        loadClassesDetails(classesFilterS, classesDetailsS)

    // Each successful load is merged by id into the set currently held in the relay, so classes
    // from earlier dates stay visible.
    val classesDetailsUpdateS =
        classesDetailsResultS.ofType<DbLoadResult.Success<List<ClassesDetails>>>().map { it.data }
            .shareStatesForever().withLatestFrom(classesDetailsUpdatesRelay) { new, acc ->
                combineClasses(acc, new)
            }

    // Writing the merged set back lets the next load merge with it. The set keeps growing until
    // the scan above clears it on a club or tag change.
    classesDetailsUpdateS.subscribeForever {
        classesDetailsUpdatesRelay.put(it)
    }

    // Unlike the classes filter, this one ignores the selected day and depends only on module,
    // clubs, tag and current time.
    val daysFilterS =
        composeDaysFilterS(
            moduleS,
            clubChangedS,
            selectedClubsIdsS,
            currentTimeS
        ).shareStatesForever()

    // A new days filter switches to a fresh loader stream and drops the old one.
    val daysWithClassesResultS = daysFilterS.switchMap { daysWithClassesS(it) }
        .shareStatesForever()
    val daysWithBookedClassesResultS = daysFilterS.switchMap { daysWithBookedClassesS(it) }
        .shareStatesForever()

    // Upcoming classes are requested again whenever the time or company changes. A missing company
    // is passed as null.
    val upcomingClassesResultS =
        Observables.combineLatest(currentTimeS, selectedCompanyIdS) { t1, t2 -> t1 to t2 }
            .switchMap {
                upcomingClassesS(
                    it.first,
                    it.second.value
                )
            }
            .shareStatesForever()

    // The three selection sources are merged, so whichever event fired last decides which class's
    // details and participants are loaded.
    val selectedClassesId =
        ofSelectedClasses(eventS)
    val selectedClassesIdFromClassOfTypeInfo =
        eventS.ofType(AppEvent.User.Classes.ChooseClassesOfTypeDetails::class.java)
            .map { it.classesId }
    val selectedClassesIdFromBookingInfo =
        eventS.ofType(AppEvent.User.Classes.ChooseClassesDetailsForBooking::class.java)
            .map { it.classesId }

    val selectedClassesIdS =
        Observable.merge(
            selectedClassesId,
            selectedClassesIdFromClassOfTypeInfo,
            selectedClassesIdFromBookingInfo
        )
            .shareStatesForever()

    // Details and participants are keyed by the same id, and each switches to new loaders on a new
    // selection.
    val selectedClassesResultS =
        selectedClassesIdS
            .switchMap { classDetailsS(it) }
            .shareStatesForever()

    val loadParticipantsOfClassesResultS =
        selectedClassesIdS
            .switchMap { participantsOfClassesS(it) }
            .shareStatesForever()

    val rateClassesRequestS = eventS.ofType(AppEvent.User.Classes.RateClass::class.java)

    // The request stream is shared before it is handed to rateClasses, and its results are shared
    // for use by both the refresh triggers and failureS.
    val rateClassesResultS =
        rateClasses(
            userTokenS,
            rateClassesRequestS.shareEventsForever(),
            apiRateClasses,
            scheduler
        ).shareEventsForever()

    val dismissClassesRatingRequestS =
        eventS.ofType(AppEvent.User.Classes.DismissRating::class.java)

    val dismissClassesRatingResultS =
        dismissClassesRating(
            userTokenS,
            dismissClassesRatingRequestS.shareEventsForever(),
            apiDismissClassRating,
            scheduler
        ).shareEventsForever()

    // Ratings are refetched after any rating result, whether success or failure, since every item
    // is an ApiResult. They are also refetched on a Classes refresh event and after a successful
    // dismiss.
    val ratingUpdateTriggers =
        Observable.merge<Any>(
            rateClassesResultS.ofType(ApiResult::class.java),
            eventS.filterRefresh<RefreshType.Classes>(),
            dismissClassesRatingResultS.ofType(CallSuccess::class.java)
        )
            .map { Unit }

    val fetchUnratedClasses =
        dataRepo.fetchClassesRatings(
            userTokenS,
            selectedCompanyIdS,
            remoteIdS,
            ratingUpdateTriggers.shareEventsForever()
        )

    val classBookingsResultS = classBookingsS.shareStatesForever()

    // Only successful loads reach the bookings list, so a failed load leaves the previous list in
    // place.
    val bookedClassesS =
        classBookingsResultS
            .ofType<DbLoadResult.Success<List<DbClassBooking>>>()
            .map { it.data }
            .distinctUntilChanged()
            .shareStatesForever()

    // Example: Book emits true; the booking result retriggers fetchBookings, and its first
    // emission sets false. distinctUntilChanged removes repeated values.
    val bookingInProgressS =
        Observable.merge(
            bookRequestS.map { true },
            unbookRequestS.map { true },
            fetchBookings.streamS.map { false })
            .startWith(false)
            .distinctUntilChanged()
            .shareStatesForever()

    val generateStreamingLinkRequestS =
        eventS.ofType(AppEvent.User.Classes.GenerateStreamingLink::class.java)
            .shareEventsForever()

    // Each request produces one ApiResult carrying either the link URL or a failure.
    val streamingLinkResultS =
        generateStreamingLink(
            generateStreamingLinkRequestS,
            userTokenS,
            apiGenerateStreamingLink,
            scheduler
        )
            .shareStatesForever()

    val instagramNavigationAppCommandsS =
        eventS.ofType(AppEvent.User.Classes.ShowInstagramProfile::class.java)
            .map { ShowInstagramProfile(it.url) }

    // A successful streaming link result opens the URL in the browser.
    val openBrowserCommandS =
        streamingLinkResultS
            .ofType<ApiResult.Success<String>>()
            .map { OpenBrowser(it.data) }

    val unratedClassesVisitsResultS = unratedClassesVisitsS.shareStatesForever()

    // Collects the items of type Failure from the listed load, fetch and API streams into one
    // shared stream. This feeds both the output and the notify commands.
    val failureS =
        Observable
            .mergeArray(
                bookingResultS.ofType(Failure::class.java),
                fetchBookings.streamS.ofType(Failure::class.java),
                classBookingsResultS.ofType(Failure::class.java),
                fetchUnratedClasses.streamS.ofType(Failure::class.java),
                dismissClassesRatingResultS.ofType(Failure::class.java),
                streamingLinkResultS.ofType(Failure::class.java),
                classesDetailsResultS.ofType(Failure::class.java),
                daysWithBookedClassesResultS.ofType(Failure::class.java),
                daysWithClassesResultS.ofType(Failure::class.java),
                loadParticipantsOfClassesResultS.ofType(Failure::class.java),
                unratedClassesVisitsResultS.ofType(Failure::class.java),
                upcomingClassesResultS.ofType(Failure::class.java),
                rateClassesResultS.ofType(Failure::class.java),
                cancelBookingResultS.ofType(Failure::class.java)
            )
            .shareEventsForever()

    // The relay is observed on the given scheduler, so accumulated-class updates are delivered
    // there.
    val classesAppOutputS =
        composeClassesAppOutput(
            classesFilterS,
            classesDetailsUpdatesRelay.observeOn(scheduler),
            selectedClassesResultS,
            upcomingClassesResultS,
            loadParticipantsOfClassesResultS,
            unratedClassesVisitsResultS,
            daysWithClassesResultS,
            daysWithBookedClassesResultS,
            failureS,
            bookingInProgressS,
            lastBookingResultS,
            bookedClassesS,
            isLoadingClassesS
        )

    // failureS is mapped to notify commands, and filterNotNull drops failures that map to no
    // command.
    return ClassesAppModelOutput(
        classesAppOutputS,
        Observable.merge<AppCommand>(
            instagramNavigationAppCommandsS,
            openBrowserCommandS,
            failureS
                .mapToNotifyAppCommandS().filterNotNull()
        )
    )
}

/**
 * Replaces classes by id and does not rely on set equality. Without removeAll, an updated class
 * with the same id but different fields would sit next to its stale copy. Example: acc {1a, 2},
 * new {1b, 3} gives {2, 1b, 3}.
 */
private fun combineClasses(
    classesAcc: Collection<ClassesDetails>,
    classesNew: Collection<ClassesDetails>
): Set<ClassesDetails> {
    return mutableSetOf<ClassesDetails>().apply {
        addAll(classesAcc)
        removeAll { classesNew.map { it.id }.contains(it.id) }
        addAll(classesNew)
    }
        .toSet()
}

/**
 * Uses flatMap, not switchMap, so results for earlier filters still arrive and are accumulated.
 * The flag turns true on every filter and false on every result emission, and it starts false.
 */
private fun loadClassesDetails(
    classesFilterS: Observable<ClassesFilter>,
    classesDetailsS: (ClassesFilter) -> Observable<DbLoadResult<List<ClassesDetails>>>
): Pair<Observable<Boolean>, Observable<DbLoadResult<List<ClassesDetails>>>> {
    val classesLoadTrigger =
        classesFilterS.shareEventsForever()
    val classesDetailsResultS =
        classesLoadTrigger
            .flatMap { classesDetailsS(it) }
            .shareStatesForever()

    return Observable
        .merge(
            classesLoadTrigger.map { true },
            classesDetailsResultS.map { false }
        )
        .startWith(false)
        .shareStatesForever() to classesDetailsResultS
}

/**
 * flatMapSingle lets overlapping link requests all complete. The token is the latest value paired
 * with each request.
 */
private fun generateStreamingLink(
    generateStreamingLinkRequestS: Observable<AppEvent.User.Classes.GenerateStreamingLink>,
    userTokenS: Observable<Optional<String>>,
    apiGenerateStreamingLink: (String, Long) -> Single<StreamingLink>,
    schedulerApi: Scheduler
): Observable<ApiResult<String>> {
    return generateStreamingLinkRequestS
        .map { it.classId }
        .pairWithLatestFrom(userTokenS)
        .flatMapSingle { (classId, token) ->
            if (token.isNull()) {
                // Without a token, the request fails after one second with the translated
                // not-logged message, and the result is delivered on schedulerApi.
                Single
                    .timer(1, TimeUnit.SECONDS, schedulerApi)
                    .map { ApiResult.Failure<String>(DI.translate(R.string.android_error_not_logged)) }
                    .observeOn(schedulerApi)
            } else {
                // Reaching this branch requires a token. API errors become ApiResult.Failure, so
                // the stream itself never errors from this call.
                apiGenerateStreamingLink(token.value!!, classId)
                    .map { ApiResult.Success(it.url) as ApiResult<String> }
                    .onErrorReturn {
                        ApiResult.Failure(it)
                    }
            }
        }
}

/**
 * switchMapSingle drops a pending rating call when a newer rating request arrives. Requests sent
 * before any token value exists are dropped by withLatestFrom.
 */
private fun rateClasses(
    tokenS: Observable<Optional<String>>,
    rateClassesRequestsS: Observable<AppEvent.User.Classes.RateClass>,
    apiRateClasses: (String, RateClassParams) -> Single<EmptyResponse>,
    schedulerApi: Scheduler
): Observable<ApiResult<EmptyResponse>> {
    return rateClassesRequestsS
        .map(AppEvent.User.Classes.RateClass::toRequestParams)
        .withLatestFrom(tokenS) { params, token -> token.value to params }
        .switchMapSingle { (token, params) ->
            if (token == null) {
                // A missing token fails after one second with the translated not-logged message.
                Single
                    .timer(1, TimeUnit.SECONDS, schedulerApi)
                    .map { ApiResult.Failure<EmptyResponse>(DI.translate(R.string.android_error_not_logged)) }
            } else {
                // A successful call maps to the shared apiSuccessEmpty value, and errors become a
                // Failure built with the extra false argument.
                apiRateClasses(token, params)
                    .map { apiSuccessEmpty }
                    .onErrorReturn { ApiResult.Failure(it, false) }
            }
        }
}

/**
 * The event's id is sent as the visitId, and its rating as the stars count.
 */
private fun AppEvent.User.Classes.RateClass.toRequestParams() =
    RateClassParams(visitId = id, stars = rating)

/**
 * Works like rateClasses: a newer dismiss request replaces a pending one, and a missing token
 * gives a delayed not-logged failure.
 */
private fun dismissClassesRating(
    userTokenS: Observable<Optional<String>>,
    dismissRequestsS: Observable<AppEvent.User.Classes.DismissRating>,
    apiDismissClassRating: (String, Long) -> Single<EmptyResponse>,
    schedulerApi: Scheduler
): Observable<ApiResult<EmptyResponse>> {
    return dismissRequestsS
        .map { it.id }
        .withLatestFrom(userTokenS) { params, token -> token.value to params }
        .switchMapSingle { (token, classVisitId) ->
            if (token == null) {
                Single
                    .timer(1, TimeUnit.SECONDS, schedulerApi)
                    .map { ApiResult.Failure<EmptyResponse>(DI.translate(R.string.android_error_not_logged)) }
            } else {
                apiDismissClassRating(token, classVisitId)
                    .map { apiSuccessEmpty }
                    .onErrorReturn { ApiResult.Failure(it) }
            }
        }
}

/**
 * The latest of two sources sets the tag and clubs. Entering the CLASSES module resets the tag to
 * null and combines it with the selected clubs. Choosing a club sets that event's tag and a single
 * club id.
 */
fun composeClassesFilterS(
    moduleS: Observable<Module>,
    chooseClubClassesAppEventS: Observable<AppEvent.User.Classes.ChooseClubClasses>,
    selectedClubIdListS: Observable<Optional<List<Long>>>,
    selectedDayStartS: Observable<Instant>,
    currentTimeS: Observable<Instant>
): Observable<ClassesFilter> {
    val nullTagS =
        moduleS
            .filter { it == Module.CLASSES }
            .map { (null as DbClassesTag?).optional }
            .startWith((null as DbClassesTag?).optional)

    val selectedClubIdTagListS =
        Observables.combineLatest(nullTagS, selectedClubIdListS)
            .mergeWith(
                chooseClubClassesAppEventS
                    .map { it.classesTag.optional to listOf(it.clubId).optional }
            )

    // Gives the window start: one day before the selected day, but never before now. Example: now
    // is the 8th at 12:00. Selecting the 10th gives the 9th at 00:00, while selecting the 8th
    // gives the 7th, which is earlier than now, so now is used.
    val dayS = Observables
        .combineLatest(selectedDayStartS, currentTimeS) { day, currentTime ->
            val minusOneDay = day.minus(1, ChronoUnit.DAYS)
            if (minusOneDay.isAfter(currentTime))
                minusOneDay
            else
                currentTime
        }
        .shareStatesForever()

    // Sets the farthest end the query may reach: the current time plus 13 days, passed through
    // atEndOfDay.
    val currentTimePlusTwoWeeksS =
        currentTimeS.map { it.plus(13, ChronoUnit.DAYS).atEndOfDay() }
            .shareStatesForever()

    // Gives the window end: the day after the selected day at end of day, capped at the 13-day
    // limit. Example: if the selected day lies past the limit, the limit is used.
    val timeRangeS = Observables
        .combineLatest(selectedDayStartS, currentTimePlusTwoWeeksS) { day, twoWeeksAwayPoint ->
            val plusOneDay = day
                .plus(1, ChronoUnit.DAYS)
                .atEndOfDay()
            if (plusOneDay.isBefore(twoWeeksAwayPoint))
                plusOneDay
            else
                twoWeeksAwayPoint
        }
        .shareStatesForever()

    // Each change of tag, clubs or window produces a new filter. distinctUntilChanged keeps
    // identical filters from reloading.
    return Observable
        .combineLatest(
            selectedClubIdTagListS,
            dayS,
            timeRangeS,
            classesFilterComposer()
        )
        .distinctUntilChanged()
        .shareStatesForever()
}

/**
 * Unwraps the tag and club Optionals into the nullable fields of ClassesFilter.
 */
private fun classesFilterComposer() = Function3<
        Pair<Optional<DbClassesTag>, Optional<List<Long>>>,
        Instant,
        Instant,
        ClassesFilter> { combinedValue, startDate, endDate ->
    val (tag, clubIds) = combinedValue.first.value to combinedValue.second.value
    ClassesFilter(
        startDate = startDate,
        endDate = endDate,
        tag = tag,
        selectedClubsIds = clubIds
    )
}

/**
 * Uses the same tag and club logic as composeClassesFilterS, but pairs the result with the current
 * time only. Here the club list is also passed through distinctUntilChanged.
 */
fun composeDaysFilterS(
    moduleS: Observable<Module>,
    chooseClubClassesAppEventS: Observable<AppEvent.User.Classes.ChooseClubClasses>,
    selectedClubIdListS: Observable<Optional<List<Long>>>,
    currentTimeS: Observable<Instant>
): Observable<DaysFilter> {
    val nullTagS =
        moduleS
            .filter { it == Module.CLASSES }
            .map { (null as DbClassesTag?).optional }
            .startWith((null as DbClassesTag?).optional)

    val selectedDayWithTagAndClubIdsS =
        Observables.combineLatest(nullTagS, selectedClubIdListS.distinctUntilChanged())
            .mergeWith(chooseClubClassesAppEventS.map { it.classesTag.optional to listOf(it.clubId).optional })

    return Observables
        .combineLatest(selectedDayWithTagAndClubIdsS, currentTimeS) { tagAndClubIds, currentTime ->
            DaysFilter(currentTime, tagAndClubIds.first.value, tagAndClubIds.second.value)
        }
        .distinctUntilChanged()
        .shareStatesForever()
}

/**
 * Turns raw results into display streams. Most of them map a success to its data and a failure to
 * an empty value, and start with an empty value so subscribers get one right away.
 */
private fun composeClassesAppOutput(
    classesFilterS: Observable<ClassesFilter>,
    classesS: Observable<Set<ClassesDetails>>,
    selectedClassesResultS: Observable<DbLoadResult<FullClassesDetails?>>,
    loadUpcomingClassesDetailsResultS: Observable<DbLoadResult<List<FullClassesDetails>>>,
    loadParticipantsOfClassesResultS: Observable<DbLoadResult<List<DbClassesParticipant>>>,
    classesToRateS: Observable<DbLoadResult<List<DbClassesVisit>>>,
    daysWithClassesS: Observable<DbLoadResult<Set<LocalDate>>>,
    daysWithBookedClassesS: Observable<DbLoadResult<Set<LocalDate>>>,
    failureS: Observable<Failure>,
    bookingInProgressS: Observable<Boolean>,
    bookingResultFetchS: Observable<Optional<FetchDataResult<ClassBookingInfo>>>,
    bookingS: Observable<List<DbClassBooking>>,
    isLoadingClassesS: Observable<Boolean>
): ClassesAppOutput {
    // A failure clears the list of classes to rate and does not keep stale entries.
    val classesToRateDataS =
        classesToRateS
            .ofType<DbLoadResult.Success<List<DbClassesVisit>>>()
            .map { it.data }
            .mergeWith(
                classesToRateS
                    .ofType(Failure::class.java)
                    .map { emptyList<DbClassesVisit>() }
            )
            .startWith(emptyList<DbClassesVisit>())
            .shareStatesForever()

    // Starts with a default ClassesFilter before the first real filter is built.
    val classesFilterDataS =
        classesFilterS
            .startWith(ClassesFilter())
            .shareStatesForever()

    // The accumulated set has no useful order, so it is sorted by start date and time for display.
    val classesDataS =
        classesS
            .map { it.asSequence().sortedBy { details -> details.startDate.toLocalDateTime() }.toList() }
            .shareStatesForever()

    // Failures are ignored here, so the last successful set of days stays shown. The booked days
    // below are cleared on failure instead.
    val daysWithClassesDataS =
        daysWithClassesS
            .ofType<DbLoadResult.Success<Set<LocalDate>>>()
            .map { it.data }
            .startWith(emptySet<LocalDate>())
            .shareStatesForever()
    val daysWithBookedClassesDataS =
        daysWithBookedClassesS
            .ofType<DbLoadResult.Success<Set<LocalDate>>>()
            .map { it.data }
            .mergeWith(
                daysWithBookedClassesS
                    .ofType(Failure::class.java)
                    .map { emptySet<LocalDate>() }
            )
            .distinctUntilChanged()
            .startWith(emptySet<LocalDate>())
            .shareStatesForever()

    // Success gives the class or none, while Failure and Empty both clear the selection.
    val selectedClassesDataS: Observable<Optional<FullClassesDetails>> =
        selectedClassesResultS
            .ofType<DbLoadResult.Success<FullClassesDetails?>>()
            .map { it.data.optional }
            .mergeWith(
                selectedClassesResultS
                    .ofType(Failure::class.java)
                    .map { (null as FullClassesDetails?).optional })
            .mergeWith(
                selectedClassesResultS
                    .ofType(DbLoadResult.Empty::class.java)
                    .map { (null as FullClassesDetails?).optional })
            .startWith((null as FullClassesDetails?).optional)
            .shareStatesForever()

    // Failures become an empty list. Both cases are sorted with participantsComparator.
    val loadParticipantsDataS: Observable<List<DbClassesParticipant>> =
        loadParticipantsOfClassesResultS.ofType<DbLoadResult.Success<List<DbClassesParticipant>>>()
            .map { it.data }
            .mergeWith(
                loadParticipantsOfClassesResultS.ofType(Failure::class.java)
                    .map { emptyList<DbClassesParticipant>() }
            )
            .map { it.sortedWith(participantsComparator) }
            .startWith(emptyList<DbClassesParticipant>())
            .shareStatesForever()

    // Only DbLoadResult.Failure items clear the upcoming list. A success replaces it.
    val loadUpcomingClassesDataS =
        loadUpcomingClassesDetailsResultS
            .ofType<DbLoadResult.Success<List<FullClassesDetails>>>()
            .map { it.data }
            .mergeWith(
                loadUpcomingClassesDetailsResultS
                    .ofType(DbLoadResult.Failure::class.java)
                    .map { emptyList<FullClassesDetails>() }
            )
            .startWith(emptyList<FullClassesDetails>())
            .shareStatesForever()

    // Assembles the output from the display streams built above and the streams passed through as
    // they are.
    return ClassesAppOutput(
        bookingInProgressS = bookingInProgressS,
        bookingsS = bookingS,
        classesToRate = classesToRateDataS,
        currentFilterS = classesFilterDataS,
        currentListS = classesDataS,
        daysWithClassesS = daysWithClassesDataS,
        daysWithBookedClassesS = daysWithBookedClassesDataS,
        failureS = failureS,
        isLoadingClassesS = isLoadingClassesS,
        lastBookingResultS = bookingResultFetchS,
        selectedClassS = selectedClassesDataS,
        participantsOfClass = loadParticipantsDataS,
        upcomingClassesS = loadUpcomingClassesDataS
    )
}

package com.talsatro.perfectgym.classes.booking

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.classes.booking.ClassesBookingFlow.Event
import com.talsatro.perfectgym.classes.booking.ClassesBookingFlow.State
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ClassBookingInfo
import com.talsatro.perfectgym.data.DbClassBooking
import com.talsatro.perfectgym.data.FullClassesDetails
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.rxkotlin.withLatestFrom

/** The dialogs of booking a class or cancelling its booking. */
object ClassesBookingFlow {
    sealed class Event {
        data class StartBooking(val classes: FullClassesDetails) : Event()
        data class StartUnbooking(val classes: FullClassesDetails) : Event()
        data class Answer(val confirm: Boolean) : Event()
    }

    sealed class State {
        object Idle : State()
        /** Asks to confirm booking [classes] ([isBooking]) or cancelling its booking. */
        data class Question(val classes: FullClassesDetails, val isBooking: Boolean) : State()
        object InProgress : State()
        data class Summary(val result: FetchDataResult<ClassBookingInfo>) : State()
        /** Why the member may not book, such as a guest. */
        data class Message(val message: String) : State()
    }
}

/** The next state of a dialog flow and the app event that step sends, if any. */
typealias FlowStep<S> = Pair<S, AppEvent?>

/**
 * Runs a dialog flow from [idle]: each input turns the state into the next step. When the request's progress flag falls,
 * [finish] turns the state (one that waits for the request) into its summary of the latest result.
 */
fun <S, R : Any> dialogFlow(
        idle: S,
        inputS: Observable<(S) -> FlowStep<S>>,
        inProgressS: Observable<Boolean>,
        resultS: Observable<Optional<R>>,
        finish: (S, R) -> S,
        scheduler: Scheduler
): Pair<Observable<S>, Observable<AppEvent>> {
    val doneS = inProgressS.distinctUntilChanged().skip(1).filter { !it }
            .mapToLatestFrom(resultS).filterNotNull()
            .map<(S) -> FlowStep<S>> { result -> { state -> finish(state, result) to null } }
    val stepS = Observable.merge(inputS, doneS)
            .scan<FlowStep<S>>(idle to null) { (state, _), next -> next(state) }
            .observeOn(scheduler)
            .shareEventsForever()
    return stepS.map { it.first }.startWith(idle).distinctUntilChanged().shareStatesForever() to
            stepS.map { it.second.optional }.filterNotNull()
}

/** A guest may not book; a confirmed answer sends the Book or Unbook request, then the flow waits for its summary. */
fun classesBookingFlowModel(
        eventS: Observable<Event>,
        isUserAGuestS: Observable<Boolean>,
        classesBookingInProgressS: Observable<Boolean>,
        classesBookingResultS: Observable<Optional<FetchDataResult<ClassBookingInfo>>>,
        classesBookingsS: Observable<List<DbClassBooking>>,
        scheduler: Scheduler
): Pair<Observable<State>, Observable<AppEvent>> = dialogFlow(State.Idle,
        eventS.withLatestFrom(isUserAGuestS, classesBookingsS.startWith(emptyList<DbClassBooking>())) { event, isGuest, bookings ->
            { state: State -> step(state, event, isGuest, bookings) }
        },
        classesBookingInProgressS, classesBookingResultS,
        { state, result -> if (state == State.InProgress) State.Summary(result) else state }, scheduler)

private fun step(state: State, event: Event, isGuest: Boolean, bookings: List<DbClassBooking>): FlowStep<State> = when {
    state == State.InProgress -> state to null
    event is Event.StartBooking ->
        (if (isGuest) State.Message(DI.translate(R.string.classes_booking_guest)) else State.Question(event.classes, true)) to null
    event is Event.StartUnbooking -> State.Question(event.classes, false) to null
    state !is State.Question || !(event as Event.Answer).confirm -> State.Idle to null
    state.isBooking -> State.InProgress to AppEvent.User.Classes.Book(state.classes.id)
    else -> (bookings.firstOrNull { it.classesId == state.classes.id }?.id ?: state.classes.bookingId)
            ?.let { State.InProgress to AppEvent.User.Classes.Unbook(it, state.classes.id) } ?: (State.Idle to null)
}

/*
 * Runs the dialog for cancelling a booked personal training as a small state machine of Idle,
 * Question, InProgress and Summary. Each user event is paired with the latest list of booked
 * trainings and turned into a function of the current state. That function is handed to dialogFlow
 * together with the in-progress and result streams and a reducer that turns a result into a
 * Summary only while the state is InProgress. The bookings stream starts with an empty list
 * because withLatestFrom drops events until its other source has emitted. This way a Start that
 * arrives before any bookings still opens a Question, with a null training.
 */
package com.talsatro.perfectgym.pt

import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.classes.booking.FlowStep
import com.talsatro.perfectgym.classes.booking.dialogFlow
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.BookedPersonalTraining
import com.talsatro.perfectgym.pt.PtCancellingFlow.Event
import com.talsatro.perfectgym.pt.PtCancellingFlow.State
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.rxkotlin.withLatestFrom

/** The dialogs of cancelling a booked personal training. */
object PtCancellingFlow {
    /**
     * Start opens the question for one booking id. Answer is the user's reply both to a Question
     * and to a Summary.
     */
    sealed class Event {
        data class Start(val bookingId: Long) : Event()
        data class Answer(val confirm: Boolean) : Event()
    }

    sealed class State {
        object Idle : State()
        /** Asks to confirm cancelling the booking [bookingId] of [training] (null when it is not among the booked ones). */
        data class Question(val bookingId: Long, val training: BookedPersonalTraining?) : State()
        object InProgress : State()
        data class Summary(val result: FetchDataResult<Long>) : State()
    }
}

/** Asks, then sends the Cancel request and waits for its summary; any answer closes the summary. */
fun ptCancellingFlow(
        eventS: Observable<Event>,
        ptCancellingInProgressS: Observable<Boolean>,
        ptCancellingResultS: Observable<Optional<FetchDataResult<Long>>>,
        bookedPersonalTrainingsS: Observable<List<BookedPersonalTraining>>,
        scheduler: Scheduler
): Pair<Observable<State>, Observable<AppEvent>> = dialogFlow(State.Idle,
        eventS.withLatestFrom(bookedPersonalTrainingsS.startWith(emptyList<BookedPersonalTraining>())) { event, trainings ->
            { state: State -> step(state, event, trainings) }
        },
        ptCancellingInProgressS, ptCancellingResultS,
        { state, result -> if (state == State.InProgress) State.Summary(result) else state }, scheduler)

/**
 * The order of the branches matters. While InProgress every event is ignored, so nothing
 * interrupts a running cancel. A Start from any other state, even Question or Summary, replaces
 * that state with a new Question.
 */
private fun step(state: State, event: Event, trainings: List<BookedPersonalTraining>): FlowStep<State> = when {
    state == State.InProgress -> state to null
    event is Event.Start -> State.Question(event.bookingId, trainings.firstOrNull { it.bookingId == event.bookingId }) to null
    // The cast holds because Start was handled above. For example, Question(7, t) with
    // Answer(true) gives InProgress and Cancel(7). An Answer(false), or any Answer in Idle or
    // Summary, falls through to Idle.
    state is State.Question && (event as Event.Answer).confirm -> State.InProgress to AppEvent.User.PersonalTrainings.Cancel(state.bookingId)
    else -> State.Idle to null
}

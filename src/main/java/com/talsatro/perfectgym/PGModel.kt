package com.talsatro.perfectgym

import com.jakewharton.rxrelay2.Relay
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppModelOutput
import io.reactivex.Observable
import java.io.Closeable

interface PGAppModel : Closeable {
    val states: Relay<*>
    val events: Relay<AppEvent>
    val output: AppModelOutput
}

/** A screen's model: the screen puts its events into [events] and reads [states], which keeps the latest state. */
class PGModel<S, E>(val states: Observable<S>, val events: Relay<E>)

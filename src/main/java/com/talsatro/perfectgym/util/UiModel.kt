package com.talsatro.perfectgym.util

import com.jakewharton.rxrelay2.PublishRelay
import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.PGModel
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppModelOutput
import io.reactivex.Observable

/**
 * Wraps a screen model factory: each call builds the screen's event relay, runs the factory on the app
 * model's output, keeps the latest state, and hands the app events the screen emits on to the app model.
 */
fun <S, E> provideUiModel(factory: (AppModelOutput, Observable<E>) -> Pair<Observable<S>, Observable<AppEvent>>): () -> PGModel<S, E> = {
    val appModel = DI.provideAppModel()
    val eventRelay = PublishRelay.create<E>()
    val (stateS, appEventS) = factory(appModel.output, eventRelay)
    val states = stateS.shareStatesForever()
    // States first: the flows inside the model then see a screen event before the app events it causes.
    states.subscribeForever { }
    appEventS.subscribeForever(appModel.events)
    PGModel(states, eventRelay)
}

/*
 * Turns each class-details selection into a participants fetch through DataRepo, passing the
 * selected classes through filterByOther with a flag that is true while a remote account is
 * selected. Only Failure results go on, as notify commands with null mappings dropped; a
 * successful fetch only writes participants to the database.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import io.reactivex.Observable
import io.reactivex.rxkotlin.ofType

data class FetchClassesParticipantsAppOutput(val commands: Observable<AppCommand>)

/** Opening a class's details fetches its participants, for a member with a selected membership; failures are notified. */
fun fetchClassesParticipantsAppModel(
        dataRepo: DataRepo,
        tokenS: Observable<Optional<String>>,
        selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        eventS: Observable<AppEvent>
) = FetchClassesParticipantsAppOutput(dataRepo
        .fetchParticipants(tokenS, ofSelectedClasses(eventS).filterByOther(selectedRemoteAccountS.map { it.isNotNull() }))
        .streamS
        .ofType<Failure>()
        .mapToNotifyAppCommandS()
        .filterNotNull())

/*
 * Opens the family-booking page of the selected membership. Each BookFamily event goes through the
 * shared bookingLink helper: the helper calls the API with the current token and opens the
 * returned URL in the browser, or tells the member that it failed. A busy flag follows the call.
 */
package com.talsatro.perfectgym.home.appmodels

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.FamilyBookingLink
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFamilyBookingLinkParams
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

/**
 * Only the busy flag is output here; the open-or-notify commands are returned beside it.
 */
data class FamilyBookingAppOutput(val isBusyS: Observable<Boolean>)

/** The family-booking page of the member's selected membership (the API knows it by the token), opened in the browser. */
fun familyBookingAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        apiGenerateFamilyBookingLink: (String, GenerateFamilyBookingLinkParams) -> Single<FamilyBookingLink>,
        scheduler: Scheduler
): Pair<FamilyBookingAppOutput, Observable<AppCommand>> {
    /**
     * The params are empty, so only the token changes between calls.
     */
    val (isBusyS, commandS) = bookingLink(eventS.ofType<AppEvent.User.Home.BookFamily>(), tokenS, scheduler) { token ->
        apiGenerateFamilyBookingLink(token, GenerateFamilyBookingLinkParams()).map { it.url }
    }
    return FamilyBookingAppOutput(isBusyS) to commandS
}

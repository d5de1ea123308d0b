package com.talsatro.perfectgym.home.appmodels

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.FamilyBookingLink
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFamilyBookingLinkParams
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.products.openOrNotifyS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareEventsForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

data class FamilyBookingAppOutput(val isBusyS: Observable<Boolean>)

/** The family-booking page of the member's selected membership (the API knows it by the token), opened in the browser. */
fun familyBookingAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        apiGenerateFamilyBookingLink: (String, GenerateFamilyBookingLinkParams) -> Single<FamilyBookingLink>,
        scheduler: Scheduler
): Pair<FamilyBookingAppOutput, Observable<AppCommand>> {
    val bookS = eventS.ofType<AppEvent.User.Home.BookFamily>().shareEventsForever()
    val linkS = bookS.callApi(tokenS, scheduler) { token, _ -> apiGenerateFamilyBookingLink(token, GenerateFamilyBookingLinkParams()) }
    return FamilyBookingAppOutput(busyS(bookS, linkS)) to linkS.openOrNotifyS { it.url }
}

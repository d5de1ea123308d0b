package com.talsatro.perfectgym.home.appmodels

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.FacilityBookingLink
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFacilityBookingLinkParams
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.products.openOrNotifyS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareEventsForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

data class FacilityBookingAppOutput(val isBusyS: Observable<Boolean>)

/** The facility-booking page of the member's selected membership (the API knows it by the token), opened in the browser. */
fun facilityBookingAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        apiGenerateFacilityBookingLink: (String, GenerateFacilityBookingLinkParams) -> Single<FacilityBookingLink>,
        scheduler: Scheduler
): Pair<FacilityBookingAppOutput, Observable<AppCommand>> {
    val (isBusyS, commandS) = bookingLink(eventS.ofType<AppEvent.User.Home.BookFacility>(), tokenS, scheduler) { token ->
        apiGenerateFacilityBookingLink(token, GenerateFacilityBookingLinkParams()).map { it.url }
    }
    return FacilityBookingAppOutput(isBusyS) to commandS
}

/** For each request, the link from [generate] opened in the browser, and the busy flag; a failure is told. */
internal fun bookingLink(requestS: Observable<*>, tokenS: Observable<Optional<String>>, scheduler: Scheduler,
                         generate: (String) -> Single<String>): Pair<Observable<Boolean>, Observable<AppCommand>> {
    val bookS = requestS.shareEventsForever()
    val linkS = bookS.callApi(tokenS, scheduler) { token, _ -> generate(token) }
    return busyS(bookS, linkS) to linkS.openOrNotifyS { it }
}

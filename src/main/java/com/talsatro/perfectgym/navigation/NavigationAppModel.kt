/*
 * Decides where the app navigates and whether the screen is blocked by work in progress.
 * Navigations from startup, screen choices, the email-check result, email confirmation, finished
 * logins, logouts, expired tokens, account switches and an unavailable company are merged into one
 * stream. Each one is built as either open or reset. Sixteen busy flags are combined into one flag
 * that is true while any of them is.
 */
package com.talsatro.perfectgym.navigation

import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.appresult.isUserUnauthorized
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.Navigate
import com.talsatro.perfectgym.entitiesendpoint.responses.VerifyEmailGoApiResult.Action
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import java.util.concurrent.TimeUnit

// Only the classes tab is the member's own timetable, so only there are classes narrowed to the membership's clubs
// and to the favourites; classes opened from a club or a trainer all show.
fun Observable<Module>.shouldFilterByMembership(): Observable<Boolean> = map { it == Module.CLASSES }

/**
 * Like the membership filter, the favourites filter applies only in the classes module.
 */
fun Observable<Module>.shouldFilterByFavourites(): Observable<Boolean> = map { it == Module.CLASSES }

/**
 * Both password actions lead to the password screen. An action string missing from this map gives
 * no navigation, because the null lookup is dropped.
 */
private val verifiedEmailScreens = mapOf(Action.PASSWORD.action to Screen.PASSWORD, Action.PASSWORD_FB.action to Screen.PASSWORD,
        Action.NO_PASSWORD.action to Screen.NO_PASSWORD, Action.REGISTRATION.action to Screen.REGISTRATION,
        Action.ON_LINE_JOIN.action to Screen.ONLINE_JOIN)

/**
 * open and reset differ only in the two flags passed to Navigate, set the opposite way.
 */
private fun open(screen: Screen) = Navigate(screen, false, true)

private fun reset(screen: Screen) = Navigate(screen, true, false)

fun navigationAppModel(
        eventS: Observable<AppEvent>,
        verifyEmailActionS: Observable<ApiResult.Success<String>>,
        isAccountLoggedInS: Observable<Boolean>,
        isAnyUserLoggedInS: Observable<Boolean>,
        selectedRemoteAccountChangedS: Observable<Unit>,
        emailConfirmedS: Observable<Optional<Boolean>>,
        loginInProgressS: Observable<Boolean>,
        authInProgressS: Observable<Boolean>,
        updateAccountInProgressS: Observable<Boolean>,
        refreshRemoteAccountsInProgressS: Observable<Boolean>,
        selectRemoteAccountInProgressS: Observable<Boolean>,
        bookingInProgressS: Observable<Boolean>,
        otherInProgress1S: Observable<Boolean>,
        otherInProgress2S: Observable<Boolean>,
        otherInProgress3S: Observable<Boolean>,
        connectIntegrationInProgressS: Observable<Boolean>,
        disconnectIntegrationInProgressS: Observable<Boolean>,
        goalInProgressS: Observable<Boolean>,
        refreshDataResultS: Observable<FetchDataResult<Unit>>,
        logoutS: Observable<Unit>,
        isSelectedCompanyActiveS: Observable<Boolean>,
        isSelectedCompanyVisibleInUniversalS: Observable<Boolean>,
        isUniversalS: Observable<Boolean>,
        facilityBookingBusyS: Observable<Boolean>,
        favouriteClassesBusyS: Observable<Boolean>,
        familyBookingBusyS: Observable<Boolean>,
        buyContractBusyS: Observable<Boolean>,
        scheduler: Scheduler,
        delayAfter: Long
): Pair<Observable<Navigate>, Observable<Boolean>> {
    // The universal app starts signing in from its welcome screen, a club's own app from the email screen.
    val signInS = isUniversalS.take(1).map { reset(if (it) Screen.WELCOME else Screen.EMAIL) }
    // Starts as null so the login filter below can pass before any confirmation result arrives.
    // Only an explicit false holds the member back.
    val emailConfirmedStateS = emailConfirmedS.startWith(null.optional).shareStatesForever()

    // Only the first logged-in value picks the start screen; later changes arrive through the
    // login and logout paths.
    val startS = isAccountLoggedInS.take(1).flatMap { if (it) Observable.just(reset(Screen.HOME)) else signInS }
    // Home after a login once its first fetch has ended, unless the email still waits for confirmation.
    val loginS = loginInProgressS.distinctUntilChanged().skip(1).filter { !it }
            .filterByOther(isAccountLoggedInS)
            .filterByOther(emailConfirmedStateS) { it.value != false }
            .delay(delayAfter, TimeUnit.MILLISECONDS, scheduler)
            .map { reset(Screen.HOME) }
    // An expired token needs a new sign-in; one burst of failed fetches gives one navigation.
    val unauthorizedS = refreshDataResultS.ofType<FetchDataResult.Failure>().filter { it.isUserUnauthorized() }
            .debounce(delayAfter, TimeUnit.MILLISECONDS, scheduler)
    // For example, a logged-in member of the universal app whose company is active but hidden from
    // the universal app gives true. The debounce lets all four flags settle for delayAfter, and
    // the distinct check plus the filter emit once per switch to unavailable.
    val companyUnavailableS = Observables.combineLatest(isAnyUserLoggedInS, isSelectedCompanyActiveS,
            isSelectedCompanyVisibleInUniversalS, isUniversalS) { isLogged, isActive, isVisible, isUniversal ->
        isLogged && (!isActive || isUniversal && !isVisible)
    }
            .debounce(delayAfter, TimeUnit.MILLISECONDS, scheduler)
            .distinctUntilChanged()
            .filter { it }

    // Logout and unauthorized both re-subscribe to signInS, which takes one isUniversalS value, so
    // each gives one reset to the sign-in screen. An account switch waits delayAfter before going
    // home.
    val navigateS = Observable.mergeArray(
            startS,
            eventS.ofType<AppEvent.User.ChooseScreen>().map { open(it.screen) },
            verifyEmailActionS.map { verifiedEmailScreens[it.data].optional }.filterNotNull().map { open(it) },
            emailConfirmedS.filter { it.value == false }.map { open(Screen.CONFIRM_EMAIL) },
            loginS,
            Observable.merge(logoutS, unauthorizedS).switchMap { signInS },
            selectedRemoteAccountChangedS.delay(delayAfter, TimeUnit.MILLISECONDS, scheduler).map { reset(Screen.HOME) },
            companyUnavailableS.map { reset(Screen.COMPANY_UNAVAILABLE) })
            .observeOn(scheduler)
            .shareEventsForever()

    // Each flag starts as false because combineLatest emits only after every source has a value.
    // Without this, one silent flag would hold back the whole result.
    val busyFlags = listOf(loginInProgressS, authInProgressS, updateAccountInProgressS, refreshRemoteAccountsInProgressS,
            selectRemoteAccountInProgressS, bookingInProgressS, otherInProgress1S, otherInProgress2S, otherInProgress3S,
            connectIntegrationInProgressS, disconnectIntegrationInProgressS, goalInProgressS, facilityBookingBusyS,
            favouriteClassesBusyS, familyBookingBusyS, buyContractBusyS).map { it.startWith(false) }
    // True while any source is true; repeated values are dropped.
    val screenBlockingProgressS = Observable.combineLatest(busyFlags) { flags -> flags.any { it == true } }
            .distinctUntilChanged()
            .observeOn(scheduler)
            .shareStatesForever()

    return navigateS to screenBlockingProgressS
}

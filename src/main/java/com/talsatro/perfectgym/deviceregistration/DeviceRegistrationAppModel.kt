package com.talsatro.perfectgym.deviceregistration

import com.jakewharton.rxrelay2.BehaviorRelay
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.RegisterDeviceResponse
import com.talsatro.perfectgym.data.RequestFirebaseToken
import com.talsatro.perfectgym.data.SaveRegistrationId
import com.talsatro.perfectgym.entitiesendpoint.requests.FirebaseDeviceRegistrationParams
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.log
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.subscribeForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

data class DeviceRegistrationAppModelOutput(val commandS: Observable<AppCommand>)

/**
 * Registers the device for push messages while a member is logged in: a device token is asked for at each login;
 * each new pair of member token and device token registers the device, or updates the registration it has
 * (registering anew when the update fails). Logout unregisters it. The registration id is kept between starts.
 */
fun deviceRegistrationAppModel(
        tokenS: Observable<Optional<String>>,
        logoutS: Observable<Unit>,
        oldRegistrationId: String?,
        newDeviceTokenS: Observable<AppEvent.System.NewDeviceToken>,
        apiRegisterDevice: (String, String) -> Single<RegisterDeviceResponse>,
        apiUpdateDeviceRegistration: (String, FirebaseDeviceRegistrationParams) -> Single<EmptyResponse>,
        apiUnregisterDevice: (String, String) -> Single<EmptyResponse>,
        scheduler: Scheduler
): DeviceRegistrationAppModelOutput {
    val registrationIdS = BehaviorRelay.createDefault(oldRegistrationId.optional)
    val lastTokenS = tokenS.filterNotNull().shareStatesForever()

    // A new registration id, or null when the registration was only updated.
    val registeredIdS = Observables.combineLatest(tokenS, newDeviceTokenS.map { it.token }) { token, device -> token.value?.let { it to device }.optional }
            .distinctUntilChanged()
            .filterNotNull()
            // The id is read when the call starts and kept at once, so tokens in quick succession don't register twice.
            .concatMap { (token, device) ->
                val register = apiRegisterDevice(token, device).map { it.registrationId.optional }.doOnSuccess(registrationIdS)
                Single.defer {
                    registrationIdS.value?.value?.let { apiUpdateDeviceRegistration(token, FirebaseDeviceRegistrationParams(it, device))
                            .map { Optional<String>(null) }.onErrorResumeNext(register) } ?: register
                }
                        .onErrorReturn { log("device registration: $it", LogLevel.WARN); Optional(null) }
                        .toObservable()
            }
            .filterNotNull()
            .observeOn(scheduler)
            .shareEventsForever()

    // The registration ends with the session: its id is forgotten at once, and the API is told with the last token.
    val unregisteredIdS = logoutS.mapToLatestFrom(registrationIdS).filterNotNull().shareEventsForever()
    unregisteredIdS.pairWithLatestFrom(lastTokenS)
            .flatMapCompletable { (id, token) ->
                apiUnregisterDevice(token, id).ignoreElement().doOnError { log("device unregistration: $it", LogLevel.WARN) }.onErrorComplete()
            }
            .subscribe()
    unregisteredIdS.map { Optional<String>(null) }.subscribeForever(registrationIdS)

    return DeviceRegistrationAppModelOutput(Observable.mergeArray(
            // carried out by DI.provideFirebaseTokenRequester; the token comes back as AppEvent.System.NewDeviceToken
            tokenS.map { it.isNotNull() }.distinctUntilChanged().filter { it }.map { RequestFirebaseToken },
            registeredIdS.map { SaveRegistrationId(it) },
            unregisteredIdS.map { SaveRegistrationId(null) }))
}

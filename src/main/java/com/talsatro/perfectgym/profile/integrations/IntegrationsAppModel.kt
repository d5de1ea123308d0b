/*
 * Shows the tracking services, loads the configuration of the chosen one, and connects,
 * disconnects or updates integrations through the API. Connecting takes two steps. The
 * request-token result ends the connect busy flag and, on success, becomes an AuthorizeIntegration
 * command. IntegrationAuthorized raises the flag again, and it stays up until the connect call
 * fails or the refetch emits. Successful connects, disconnects and updates trigger a repository
 * fetch of integrations. Every failure is exposed as state and also becomes a notification.
 */
package com.talsatro.perfectgym.profile.integrations

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.CallSuccess
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AuthorizeIntegration
import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.IntegrationsAppOutput
import com.talsatro.perfectgym.data.RequestTokenResponse
import com.talsatro.perfectgym.data.TrackingService
import com.talsatro.perfectgym.data.TrackingServiceWithConfigurations
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.noIdS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

fun integrationsAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        trackingServicesS: Observable<DbLoadResult<List<TrackingService>>>,
        trackingServiceConfigurationS: (Long) -> Observable<DbLoadResult<TrackingServiceWithConfigurations>>,
        apiRequestToken: (String, Long) -> Single<RequestTokenResponse>,
        apiConnectOauth1Integration: (String, Long, String, String) -> Single<ConnectIntegrationResponse>,
        apiConnectOauth2Integration: (String, Long, String) -> Single<ConnectIntegrationResponse>,
        apiDisconnectTrackingService: (String, Long) -> Single<EmptyResponse>,
        apiUpdateActivityConfiguration: (String, Long, Boolean) -> Single<EmptyResponse>,
        scheduler: Scheduler
): Pair<IntegrationsAppOutput, Observable<AppCommand>> {
    // Shared because it is read for failures and for the output.
    val servicesResultS = trackingServicesS.shareStatesForever()
    // switchMap drops the query for the previously chosen service, so only the latest choice's
    // configuration comes through.
    val selectedResultS = eventS.ofType<AppEvent.User.Integrations.ChooseService>()
            .switchMap { trackingServiceConfigurationS(it.serviceId) }
            .shareStatesForever()

    // Connecting: the API gives the service's authorization page, which the member is sent to; the page's
    // answer comes back as IntegrationAuthorized. OAuth 1 answers with a token (in code) and a verifier.
    val connectS = eventS.ofType<AppEvent.User.Integrations.Connect>().shareEventsForever()
    // A success here gives the authorization URL that the member is sent to with
    // AuthorizeIntegration.
    val requestTokenResultS = connectS.callApi(tokenS, scheduler) { token, e -> apiRequestToken(token, e.serviceId) }
    // Shared because the event starts the connect call and also raises the connect busy flag.
    val authorizedS = eventS.ofType<AppEvent.System.IntegrationAuthorized>().shareEventsForever()
    // A non-null verifier chooses OAuth 1 with code and verifier; a null verifier chooses OAuth 2
    // with the code alone.
    val connectResultS = authorizedS.callApi(tokenS, scheduler) { token, e ->
        e.verifier?.let { apiConnectOauth1Integration(token, e.serviceId, e.code, it) }
                ?: apiConnectOauth2Integration(token, e.serviceId, e.code)
    }
    // Disconnect events are shared so that they both start the call and raise the disconnect busy
    // flag.
    val disconnectS = eventS.ofType<AppEvent.User.Integrations.Disconnect>().shareEventsForever()
    val disconnectResultS = disconnectS.callApi(tokenS, scheduler) { token, e -> apiDisconnectTrackingService(token, e.serviceId) }
    // Update events are shared in the same way, feeding the call and the update busy flag.
    val updateS = eventS.ofType<AppEvent.User.Integrations.UpdateActivityConfiguration>().shareEventsForever()
    val updateResultS = updateS.callApi(tokenS, scheduler) { token, e ->
        apiUpdateActivityConfiguration(token, e.configurationId, e.isEnabled)
    }

    // Only successful connect, disconnect and update calls trigger the fetch. A request-token
    // result does not trigger it.
    val fetchS = dataRepo.fetchData(DataType.Integrations, tokenS, noIdS, noIdS,
            Observable.merge(connectResultS, disconnectResultS, updateResultS).ofType<CallSuccess>().map { }).streamS

    // mergeArray is used because there are seven sources, and RxJava's merge overloads take at
    // most four. The result is shared because it goes both to the output and to the commands.
    val failureS = Observable.mergeArray(
            servicesResultS.ofType<Failure>(),
            selectedResultS.ofType<Failure>(),
            requestTokenResultS.ofType<Failure>(),
            connectResultS.ofType<Failure>(),
            disconnectResultS.ofType<Failure>(),
            updateResultS.ofType<Failure>(),
            fetchS.ofType<Failure>())
            .shareEventsForever()

    // Each change is over when it fails or when the refetched integrations are in.
    return IntegrationsAppOutput(
            servicesResultS.dataOr(emptyList()).shareStatesForever(),
            selectedResultS.loadedOrNull().startWith(Optional(null)).shareStatesForever(),
            busyS(Observable.merge(connectS, authorizedS), Observable.merge(requestTokenResultS, connectResultS.ofType<Failure>(), fetchS)),
            busyS(disconnectS, Observable.merge(disconnectResultS.ofType<Failure>(), fetchS)),
            busyS(updateS, Observable.merge(updateResultS.ofType<Failure>(), fetchS)),
            failureS
    ) to Observable.merge(
            requestTokenResultS.ofType<ApiResult.Success<RequestTokenResponse>>().map { AuthorizeIntegration(it.data.authorizationUrl) },
            failureS.mapToNotifyAppCommandS().filterNotNull())
}

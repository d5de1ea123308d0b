/*
 * Shows the referral details of the selected remote account and shares generated referral links.
 * The account's company and remote id drive a repository fetch whenever an account is selected.
 * Generate events call the API with the latest token. Each link that comes back is both kept as
 * state and sent out as a Share command. Failures of the details, generation and fetch become
 * notify commands.
 */
package com.talsatro.perfectgym.profile.referrals

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.GenerateReferralResponse
import com.talsatro.perfectgym.data.ReferralsAppOutput
import com.talsatro.perfectgym.data.ReferralsDetails
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.Share
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.startWithNull
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType

fun referralsAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        referralsDetailsS: Observable<DbLoadResult<ReferralsDetails>>,
        apiGenerateReferral: (String) -> Single<GenerateReferralResponse>,
        scheduler: Scheduler
): Pair<ReferralsAppOutput, Observable<AppCommand>> {
    // Company and remote id of the selected account; the fetch reads both from this one stream before the trigger.
    val idsS = selectedRemoteAccountS.map { it.value?.companyId.optional to it.value?.remoteId.optional }
            .distinctUntilChanged()
            .shareStatesForever()
    // The remote id alone, used both to trigger the fetch and to match the details.
    val remoteIdS = idsS.map { it.second }
    // Fetched for each account the member selects.
    val fetchS = dataRepo.fetchData(DataType.Referrals, tokenS, idsS.map { it.first }, remoteIdS,
            remoteIdS.filter { it.isNotNull() }.map { }).streamS
    // Shared because both the details output and the failures read it.
    val detailsResultS = referralsDetailsS.shareStatesForever()

    // Shared because both the API call and the busy flag read the same events.
    val generateS = eventS.ofType<AppEvent.User.Referrals.Generate>().shareEventsForever()
    // The call needs only the token; the event carries nothing it uses.
    val generateResultS = generateS.callApi(tokenS, scheduler) { token, _ -> apiGenerateReferral(token) }
    // The url of each successful generation. It is shared because it feeds both the link state and
    // the Share command.
    val linkS = generateResultS.ofType<ApiResult.Success<GenerateReferralResponse>>().map { it.data.url }.shareEventsForever()

    // Failures of the stored details, of generation and of the fetch.
    val failureS = Observable.merge(detailsResultS.ofType<Failure>(), generateResultS.ofType<Failure>(), fetchS.ofType<Failure>())

    // Details stored for another remote id give an empty Optional rather than stale data. The link
    // stays empty until a first generation succeeds.
    return ReferralsAppOutput(
            // Only the details of the selected account.
            Observables.combineLatest(detailsResultS.loadedOrNull(), remoteIdS) { details, remoteId ->
                details.value?.takeIf { it.remoteId == remoteId.value }.optional
            }.shareStatesForever(),
            linkS.startWithNull().shareStatesForever(),
            busyS(generateS, generateResultS)
    ) to Observable.merge(linkS.map { Share(it) }, failureS.mapToNotifyAppCommandS().filterNotNull())
}

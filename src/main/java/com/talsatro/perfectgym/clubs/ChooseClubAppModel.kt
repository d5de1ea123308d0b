/*
 * Resolves which club is selected for shopping and for personal training, and which club ids the
 * classes screen shows. Both resolutions combine the member's explicit choices with the active
 * memberships and fall back to defaults whenever a choice is missing or no longer valid.
 * chooseClubAppModel also emits commands that persist each explicit shopping or training choice.
 */
package com.talsatro.perfectgym.clubs

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ChooseClubAppOutput
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.SaveSelectedClubForProducts
import com.talsatro.perfectgym.data.SaveSelectedClubForTrainers
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType

fun chooseClubAppModel(
        eventS: Observable<AppEvent>,
        activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        currentFullListS: Observable<List<DbClub>>,
        oldSelectedClubIdForProducts: Long?,
        oldSelectedClubIdForTrainers: Long?
): Pair<ChooseClubAppOutput, Observable<AppCommand>> {
    // A club of the selected membership's company: the chosen one, else the home club, else the first one.
    fun selectedClubS(chosenS: Observable<Long>, oldId: Long?) = Observables.combineLatest(
            chosenS.map { it.optional }.startWith(oldId.optional), activeRemoteAccountsS, currentFullListS) { chosen, accounts, clubs ->
        val account = accounts.firstOrNull { it.isSelected }
        // Only visible clubs of the selected account's company count; with no selected account,
        // every visible club counts. For example, with ids [3, 5], a chosen 7 and home club 5, the
        // result is 5. If neither is in the list, the result is 3. An empty list gives none.
        val ids = clubs.filterAvailable(account?.companyId).map { it.id }
        (chosen.value?.takeIf { it in ids } ?: account?.homeClubId?.takeIf { it in ids } ?: ids.firstOrNull()).optional
    }.distinctUntilChanged().shareStatesForever()

    val forShoppingS = eventS.ofType<AppEvent.User.Clubs.ChooseClubForShopping>().map { it.clubId }
    val forTrainingS = eventS.ofType<AppEvent.User.Clubs.ChooseClubForPersonalTraining>().map { it.clubId }
    // The trainers selection is passed first and the products selection second. Each selection
    // starts from its previously saved id.
    return ChooseClubAppOutput(selectedClubS(forTrainingS, oldSelectedClubIdForTrainers), selectedClubS(forShoppingS, oldSelectedClubIdForProducts)) to
            Observable.merge<AppCommand>(forShoppingS.map { SaveSelectedClubForProducts(it) }, forTrainingS.map { SaveSelectedClubForTrainers(it) })
}

/**
 * The clubs whose classes are shown: the saved list, then the member's choice of a list or of one club; with none
 * (at first, after a logout or an account switch) the home clubs of the active memberships, or else the current full list.
 */
fun composeSelectedClubIdListS(
        activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        selectClubIdListS: Observable<AppEvent.User.SelectClubIdList>,
        chooseClubDetailsS: Observable<AppEvent.User.Clubs.ChooseClubDetails>,
        currentFullListS: Observable<List<DbClub>>,
        oldSelectedClubsIds: List<Long>?,
        logoutS: Observable<Unit>,
        selectRemoteAccountS: Observable<AppEvent.User.Account.SelectRemoteAccount>
): Observable<Optional<List<Long>>> {
    // Logging out and switching accounts both reset the choice to none, which lets the defaults
    // take over until the member chooses again.
    val chosenS = Observable.mergeArray<Optional<List<Long>>>(
            selectClubIdListS.map { it.clubIds.optional },
            chooseClubDetailsS.map { listOf(it.clubId).optional },
            logoutS.map { null.optional },
            selectRemoteAccountS.map { null.optional })
            .startWith(oldSelectedClubsIds.optional)
    // For example, memberships with home clubs 4 and null give [4]. Memberships without any home
    // club give every id of the full list. An empty full list gives none.
    val defaultS = Observables.combineLatest(activeRemoteAccountsS, currentFullListS) { accounts, clubs ->
        accounts.mapNotNull { it.homeClubId }.ifEmpty { clubs.map { it.id } }.takeIf { it.isNotEmpty() }.optional
    }
    // A present choice wins over the defaults even when it is an empty list.
    return Observables.combineLatest(chosenS, defaultS) { chosen, default -> if (chosen.isNotNull()) chosen else default }
            .shareStatesForever()
}

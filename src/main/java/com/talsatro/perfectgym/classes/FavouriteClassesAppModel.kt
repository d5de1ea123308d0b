/*
 * Builds the favourite class types model. Add and remove events go to the API through
 * favouriteCall, which uses the latest token. The stored favourites are reduced to a set of class
 * type ids. The output carries that set together with the calls' successes and their busy flag,
 * and each failed call becomes a notification command.
 */
package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.clubs.favouriteCall
import com.talsatro.perfectgym.clubs.notifyS
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbFavouriteClassType
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.FavouriteClassesAppOutput
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

fun favouriteClassesAppModel(
        eventS: Observable<AppEvent.User.Classes>,
        tokenS: Observable<Optional<String>>,
        favouriteClassesS: Observable<DbLoadResult<List<DbFavouriteClassType>>>,
        apiAddClassTypeToFavourites: (String, Long) -> Single<EmptyResponse>,
        apiRemoveClassTypeFromFavourites: (String, Long) -> Single<EmptyResponse>
): Pair<FavouriteClassesAppOutput, Observable<AppCommand>> {
    val favourites = favouriteCall(eventS.ofType<AppEvent.User.Classes.AddClassTypeToFavourites>().map { it.classTypeId },
            eventS.ofType<AppEvent.User.Classes.RemoveClassTypeFromFavourites>().map { it.classTypeId },
            tokenS, apiAddClassTypeToFavourites, apiRemoveClassTypeFromFavourites)
    // A load result without data falls back to an empty list. Because the ids are turned into a
    // set, order does not matter: a reordered list with the same ids compares equal, so
    // distinctUntilChanged lets the set emit only when its ids really change.
    val idsS = favouriteClassesS.dataOr(emptyList()).map { list -> list.map { it.classTypeId }.toSet() }.distinctUntilChanged().shareStatesForever()
    // A success refreshes the classes, whose isFavourite comes from the API.
    return FavouriteClassesAppOutput(idsS, favourites.successS, favourites.isBusyS) to favourites.failureS.notifyS()
}

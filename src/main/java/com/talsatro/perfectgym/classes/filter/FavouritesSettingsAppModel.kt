/*
 * Exposes the stored favourites settings, with all three flags false when the stored result has no
 * data. Each UpdateFavouritesSettings event is saved through saveEach, which writes one value at a
 * time in arrival order and turns a failed write into a notification command.
 */
package com.talsatro.perfectgym.classes.filter

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.clubs.saveEach
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbFavouritesSettings
import com.talsatro.perfectgym.data.FavouritesSettingsAppOutput
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.ofType

/**
 * distinctUntilChanged skips equal settings, so observers of the output see only real changes.
 */
fun favouritesSettingsAppModel(
        eventS: Observable<AppEvent>,
        favouriteSettingsS: Observable<DbLoadResult<DbFavouritesSettings>>,
        dbSaveFavouriteSettings: (DbFavouritesSettings) -> Completable
): Pair<FavouritesSettingsAppOutput, Observable<AppCommand>> =
        FavouritesSettingsAppOutput(favouriteSettingsS.dataOr(DbFavouritesSettings(false, false, false)).distinctUntilChanged().shareStatesForever()) to
                eventS.ofType<AppEvent.User.Settings.UpdateFavouritesSettings>().map { it.settings }.saveEach(dbSaveFavouriteSettings)

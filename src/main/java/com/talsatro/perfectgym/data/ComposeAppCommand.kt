package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.isUserUnauthorized
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.Permission
import com.talsatro.perfectgym.util.PermissionChange
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.util.concurrent.TimeUnit

/** The app-wide commands: the refresh-error dialog, what the data store keeps, location updates and navigation. */
fun composeAppCommandS(
        refreshErrorDialogS: Observable<Failure>,
        selectedClubIdListS: Observable<Optional<List<Long>>>,
        unitsS: Observable<Units>,
        locationRequestS: Observable<Unit>,
        locationPauseS: Observable<Unit>,
        locationPermissionsS: Observable<PermissionChange>,
        navigateS: Observable<Navigate>,
        scheduler: Scheduler
): Observable<AppCommand> = Observable.mergeArray<AppCommand>(
        // A burst of failures (many fetches at once, offline) gives one dialog; an expired session only signs out.
        refreshErrorDialogS.filter { it.notify && !it.isUserUnauthorized() }.throttleFirst(1, TimeUnit.SECONDS, scheduler)
                .map { ShowDialog(DI.translate(R.string.data_refresh_error_title), it.message ?: DI.translate(R.string.android_error_unknown)) },
        selectedClubIdListS.map { SaveSelectedClubIds(it.value) },
        unitsS.map { SaveUnits(it) },
        // A screen that uses location asks for the permission, then for updates (which wait for a granted one).
        locationRequestS.flatMap { Observable.just(RequestPermissions(listOf(Permission.LOCATION)), StartLocationUpdates) },
        locationPauseS.map { PauseLocationUpdates },
        locationPermissionsS.filter { it.key == Permission.LOCATION.key && it.granted }.map { StartLocationUpdates },
        navigateS
).observeOn(scheduler)

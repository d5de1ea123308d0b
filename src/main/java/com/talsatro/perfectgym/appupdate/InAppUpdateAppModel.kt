package com.talsatro.perfectgym.appupdate

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.CompleteInAppUpdate
import com.talsatro.perfectgym.data.InAppUpdateAppOutput
import com.talsatro.perfectgym.data.StartInAppUpdate
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable

/** The store's in-app update, on the device; it reports the update's state as AppEvent.System.InAppUpdate. */
interface AppUpdateProvider {
    /** StartInAppUpdate: download the available update. */
    fun startUpdate()
    /** CompleteInAppUpdate: install the downloaded update, which restarts the app. */
    fun completeUpdate()
}

/** An available update is downloaded, and a downloaded one installed, once for each such state reported. */
fun inAppUpdateAppModel(updateS: Observable<AppEvent.System.InAppUpdate>): Pair<InAppUpdateAppOutput, Observable<AppCommand>> {
    val commandS = updateS.map { Optional<AppCommand>(if (it.isDownloaded) CompleteInAppUpdate else if (it.isAvailable) StartInAppUpdate else null) }
            .distinctUntilChanged().filterNotNull()
    return InAppUpdateAppOutput(updateS.map { it.isAvailable || it.isDownloaded }.startWith(false).distinctUntilChanged().shareStatesForever()) to commandS
}

package com.talsatro.perfectgym.apptype

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.data.AppTypeAppOutput
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable

data class AppTypeAppModel(val output: AppTypeAppOutput)

/** Whether this build is the universal app (every company's clubs) or one company's own app, from Config. */
fun appTypeAppModel() = AppTypeAppModel(AppTypeAppOutput(Observable.fromCallable { DI.config.isUniversal }.shareStatesForever()))

package com.talsatro.perfectgym.data.repo

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** Waits on a scheduler that tests may replace. */
open class DelayProvider(private val scheduler: Scheduler = Schedulers.computation()) {
    fun delay(millis: Long): Completable = Completable.timer(millis, TimeUnit.MILLISECONDS, scheduler)
}

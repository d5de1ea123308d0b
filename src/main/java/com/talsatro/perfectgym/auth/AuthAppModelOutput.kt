/*
 * Bundles what an auth model hands out: token, verification and confirmation signals, its
 * AuthAppOutput and the AppCommands it emits.
 */
package com.talsatro.perfectgym.auth

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AuthAppOutput
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

/**
 * Token and email confirmation are Optionals, so their absent values can still flow as stream
 * items.
 */
data class AuthAppModelOutput(
        val token: Observable<Optional<String>>,
        val userVerifiedSuccess: Observable<ApiResult.Success<String>>,
        val userAccountNotFound: Observable<Unit>,
        val userEmailConfirmed: Observable<Optional<Boolean>>,
        val output: AuthAppOutput,
        val commands: Observable<AppCommand>
)

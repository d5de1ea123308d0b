/*
 * Builds the authentication model as reactive streams from one stream of user auth events, a
 * stored-account stream and a set of API call functions. authAppModel splits the events by type
 * and sends register/login, password reset, email verification, confirmation-link resend and
 * account deletion to their API functions, wrapping each outcome as an ApiResult success or
 * failure instead of letting errors end the stream. From those results it derives the token,
 * email, register password and in-progress streams for the UI. composeAuthAppCommands then turns
 * failures, token changes, resend and reset successes and join-online URLs into AppCommand values.
 * authorize and resetPassword map each request either to an immediate failure for bad fields or to
 * the API call.
 */
package com.talsatro.perfectgym.auth

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.CallFailure
import com.talsatro.perfectgym.appresult.apiSuccessEmpty
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppEvent.User.Auth.EmailProvided
import com.talsatro.perfectgym.data.AppEvent.User.Auth.JoinOnline
import com.talsatro.perfectgym.data.AppEvent.User.Auth.Login
import com.talsatro.perfectgym.data.AppEvent.User.Auth.Logout
import com.talsatro.perfectgym.data.AppEvent.User.Auth.Register
import com.talsatro.perfectgym.data.AppEvent.User.Auth.RequestAccountDelete
import com.talsatro.perfectgym.data.AppEvent.User.Auth.ResendConfirmationLink
import com.talsatro.perfectgym.data.AppEvent.User.Auth.ResetPassword
import com.talsatro.perfectgym.data.AuthAppOutput
import com.talsatro.perfectgym.data.AuthorizeResponse
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.Navigate
import com.talsatro.perfectgym.data.Notify
import com.talsatro.perfectgym.data.OpenBrowser
import com.talsatro.perfectgym.data.SaveToken
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.paramsErrorOrNull
import com.talsatro.perfectgym.entitiesendpoint.responses.AccountAuthorizationGoApiResult
import com.talsatro.perfectgym.entitiesendpoint.responses.VerifyEmailGoApiResult
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.logOnNext
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.withLatestFrom

/**
 * API functions are called only when a matching event arrives. oldToken seeds the token stream, so
 * a stored session counts as signed in until a new token or a Logout replaces it.
 */
fun authAppModel(
    authEventS: Observable<AppEvent.User.Auth>,
    dbAccountS: Observable<Optional<DbAccount>>,
    apiResetPassword: (email: String) -> Single<EmptyResponse>,
    resendEmailConfirmationLink: (token: String) -> Single<EmptyResponse>,
    apiVerifyEmail: (email: String) -> Single<VerifyEmailGoApiResult.Action>,
    apiRegister: (firstName: String, lastName: String, email: String, password: String) -> Single<AuthorizeResponse>,
    apiLogin: (email: String, password: String) -> Single<AuthorizeResponse>,
    apiRequestAccountDelete : (token : String) -> Single<EmptyResponse>,
    oldToken: String?
): AuthAppModelOutput {
    // The reset flow returns both its results and its own progress flag; the flag is merged into
    // inProgressS below.
    val (resetPasswordResultS, resetPasswordInProgressS) = resetPasswordInProgress(authEventS, apiResetPassword)
    val registerRequestS = authEventS.ofType<Register>()
    val loginRequestS = authEventS.ofType<Login>()
    // Failures with code "AccountNotFound" go out as userAccountNotFound, and all other failures
    // become notifications (see notifiedAuthFailureS). The two filters must stay complementary, or
    // a failure is reported twice or not at all.
    val authResultS = authorize(registerRequestS, loginRequestS, apiRegister, apiLogin).shareEventsForever()
    val authFailureS = authResultS.ofType<ApiResult.Failure<AuthorizeResponse>>()
    val authAccNotFoundS = authFailureS
        .filter { it.code == "AccountNotFound" }
        .map { Unit }
    val logoutRequestS = authEventS.ofType<Logout>()
    val logoutS = logoutRequestS.map {}.shareStatesForever()
    val authSuccessS = authResultS.ofType<ApiResult.Success<AuthorizeResponse>>()

    // Successes whose action is waitingForEmailConfirmation leave the token unchanged.
    // distinctUntilChanged sits before startWith and the logout merge, so it compares only API
    // tokens. Example: oldToken "abc" emits "abc"; a login returning "abc" emits "abc" again; a
    // second identical login emits nothing; Logout emits an empty value.
    val userTokenS = authSuccessS
        .filter { it.data.action != AccountAuthorizationGoApiResult.Action.waitingForEmailConfirmation.value }
        .map { it.data.token.optional }
        .distinctUntilChanged()
        .startWith(oldToken.optional)
        // Don't use existing oldToken on logout
        .mergeWith(logoutS.map { null.optional })
        .shareStatesForever()
    // userTokenS starts with the seeded token, so the password is cleared as soon as this stream
    // is subscribed and again on every login, register or logout token change.
    val registerPasswordRawS = registerRequestS.map { it.password.optional }
        // Don't keep the password after a token change
        .mergeWith(userTokenS.map { null.optional })
        .startWith(null.optional)
    val registerPasswordS = registerPasswordRawS.shareStatesForever()

    // Each auth success reports its isEmailConfirmed value; the empty start value stands for no
    // answer yet.
    val emailConfirmedS = authSuccessS
        .map { it.data.isEmailConfirmed.optional }
        .startWith(null.optional)
    val emailConfirmedEventS = emailConfirmedS
        .shareEventsForever()
    val resendConfirmationLinkS = authEventS.ofType<ResendConfirmationLink>()
    // Resending needs a non-empty token emitted earlier. Requests before any token are dropped, so
    // they never mark progress, and a new request cancels a pending one.
    val resendEmailRequestS = resendConfirmationLinkS
        // token is taken from userTokenS
        .withLatestFrom(userTokenS.filterNotNull())
    val resendEmailResultS = resendEmailRequestS
        .switchMap { emailConfirmationRequest ->
            resendEmailConfirmationLink(emailConfirmationRequest.second)
                .map { apiSuccessEmpty }
                .toObservable()
                .onErrorReturn { ApiResult.Failure(it) }
        }
    val resendEmailS = resendEmailResultS
        .shareEventsForever()

    val providedEmailRawS = authEventS.ofType<EmailProvided>()
        .map { it.email.optional }
        .startWith(null.optional)
        .logOnNext("ptsz AAM providedEmailS")
    val providedEmailS = providedEmailRawS.shareStatesForever()

    // An empty account Optional, or an account without an email, gives an empty email.
    val emailFromDbS = dbAccountS
        .map { it.value?.email.optional }

    // The stored email is gated by a condition stream that is true while no email has been
    // provided by the user.
    val emailFromDbFilteredS = emailFromDbS.filterByOther(providedEmailS.map { it.value == null })

    // A second condition stream is true while a token is present. Logout events bypass both gates
    // and emit an empty email directly.
    val dbEmailS = emailFromDbFilteredS.filterByOther(
        userTokenS.map { it.value != null }
    )
        .mergeWith(
            authEventS.ofType<Logout>()
                .map { null.optional }
        )

    // The email shown is whichever of the provided email or the stored email emitted last.
    val providedEmailOrDbS = providedEmailS.mergeWith(dbEmailS.shareStatesForever())

    val emailS = providedEmailOrDbS.filterNotNull().shareStatesForever()
    // Every non-empty provided email starts a verify call; switchMapSingle drops the answer of an
    // earlier call when a newer email arrives, so only the latest email's result is seen.
    val verifyEmailResultS = providedEmailS.filterNotNull()
        .switchMapSingle { email ->
            apiVerifyEmail(email)
                .map { ApiResult.Success(it.action) }
                .onErrorReturn { ApiResult.Failure(it) }
        }
    val verifyEmailS = verifyEmailResultS.shareStatesForever()
    val verifyEmailSuccessS = verifyEmailS.ofType<ApiResult.Success<String>>()

    // True only while the latest successful verification returned the PASSWORD_FB action; it
    // starts false.
    val requestingEmailS = verifyEmailSuccessS
        .map { it.data == VerifyEmailGoApiResult.Action.PASSWORD_FB.action }
        .startWith(false)
        .shareStatesForever()

    // Any verification CallFailure becomes the same translated message, whatever its cause.
    val verifyEmailErrorS = verifyEmailS.ofType<CallFailure>()
        .map { DI.translate(R.string.android_no_email_address) }
        .startWith("")
        .shareEventsForever()

    val deleteAccountRequestRawS = authEventS.ofType<RequestAccountDelete>()

    // Each delete request is replaced by the current token, and the non-empty token string is what
    // apiRequestAccountDelete receives.
    val deleteAccountRequestS = deleteAccountRequestRawS
        .mapToLatestFrom(userTokenS)
        .filterNotNull()
        .shareEventsForever()

    // flatMapSingle, unlike the switchMap calls elsewhere, lets overlapping delete requests all
    // run, so two requests give two results.
    val deleteAccountResultS = deleteAccountRequestS
        .flatMapSingle { accountDeletionRequest ->
            apiRequestAccountDelete(accountDeletionRequest)
                .map { ApiResult.Success(EmptyResponse) }
                .onErrorReturn { ApiResult.Failure(it) }
        }.shareEventsForever()

    // Each request sets true and each matching result sets false. A provided email counts as a
    // request, and its verification result clears it. A request whose fields fail fails at once,
    // before it would set true, so it sets nothing.
    val authInProgressS = Observable.mergeArray(
        registerRequestS.filter { it.paramsErrorOrNull == null }.map { true },
        loginRequestS.filter { it.paramsErrorOrNull == null }.map { true },
        providedEmailS.filterNotNull().map { true },
        authResultS.map { false },
        resendEmailRequestS.map { true },
        resendEmailS.map { false },
        verifyEmailS.map { false }
    )

    // Delete progress is true on each request and false on each result.
    val deleteInProgressS = Observable.merge(
        deleteAccountRequestS.map { true },
        deleteAccountResultS.map { false }
    )

    val joinOnlineS =
        authEventS.ofType<JoinOnline>()
            .map { it.url }
            .shareEventsForever()

    // The combined flag is whichever of the auth, delete or reset flags emitted last, with repeats
    // of the same value dropped.
    val inProgressS = Observable.merge(
        authInProgressS,
        deleteInProgressS,
        resetPasswordInProgressS,
    )
        .distinctUntilChanged()
        .startWith(false)
        .shareStatesForever()

    // external outputs
    val deleteAccountSuccessS = deleteAccountResultS.ofType<ApiResult.Success<EmptyResponse>>().map { }
    // UI-facing streams; logoutS is also exposed so the UI can react to Logout.
    val output = AuthAppOutput(
        authInProgressS = inProgressS,
        email = emailS,
        registerPassword = registerPasswordS,
        requestingEmail = requestingEmailS,
        emailVerificationError = verifyEmailErrorS,
        deleteAccountSuccess = deleteAccountSuccessS,
        logoutS = logoutS
    )

    // model commands
    val resetPasswordSuccess = resetPasswordResultS.ofType<ApiResult.Success<EmptyResponse>>()
    val verifyEmailFailureS = verifyEmailS.ofType<ApiResult.Failure<String>>()
    val resetPasswordFailureS = resetPasswordResultS.ofType<ApiResult.Failure<EmptyResponse>>()
    // Same code test as authAccNotFoundS, inverted, so not-found failures are never shown as
    // notifications.
    val notifiedAuthFailureS = authFailureS.filter { it.code != "AccountNotFound" }
    val deleteAccountFailureS = deleteAccountResultS.ofType<ApiResult.Failure<EmptyResponse>>()

    val commands: Observable<AppCommand> = composeAuthAppCommands(
        passwordResendSuccessS = resetPasswordSuccess,
        verifyEmailFailureS = verifyEmailFailureS,
        resendConfirmationEmailResultS = resendEmailS,
        resetPasswordFailureS = resetPasswordFailureS,
        authFailureS = notifiedAuthFailureS,
        tokenS = userTokenS,
        joinOnlineS = joinOnlineS,
        deleteAccountRequestFailureS = deleteAccountFailureS
    )

    // The token stream is returned as-is, including the seeded oldToken and the empty value after
    // Logout.
    return AuthAppModelOutput(
        token = userTokenS,
        userVerifiedSuccess = verifyEmailSuccessS,
        userAccountNotFound = authAccNotFoundS,
        userEmailConfirmed = emailConfirmedEventS,
        output = output,
        commands = commands
    )
}

/**
 * Progress starts false and distinctUntilChanged removes repeats, so two reset requests in a row
 * give a single true until a result arrives.
 */
private fun resetPasswordInProgress(
    authEventS: Observable<AppEvent.User.Auth>,
    apiResetPassword: (email: String) -> Single<EmptyResponse>
): Pair<Observable<ApiResult<EmptyResponse>>, Observable<Boolean>> {
    val resetPasswordRequestS = authEventS.ofType<ResetPassword>()
    // The results are shared because they feed both the progress flag here and the success and
    // failure streams in authAppModel.
    val resetPasswordResultS = resetPassword(resetPasswordRequestS, apiResetPassword).shareEventsForever()
    val resetPasswordInProgressS = Observable.merge(
        resetPasswordRequestS.map { true },
        resetPasswordResultS.map { false }
    )
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()
    return Pair(resetPasswordResultS, resetPasswordInProgressS)
}

/**
 * Merges every command source into one stream; sources emit independently, so commands arrive in
 * the order their events occur.
 */
fun composeAuthAppCommands(
    passwordResendSuccessS: Observable<ApiResult.Success<EmptyResponse>>,
    verifyEmailFailureS: Observable<ApiResult.Failure<String>>,
    resendConfirmationEmailResultS: Observable<ApiResult<EmptyResponse>>,
    resetPasswordFailureS: Observable<ApiResult.Failure<EmptyResponse>>,
    authFailureS: Observable<ApiResult.Failure<AuthorizeResponse>>,
    tokenS: Observable<Optional<String>>,
    joinOnlineS: Observable<String>,
    deleteAccountRequestFailureS: Observable<ApiResult.Failure<EmptyResponse>>
): Observable<AppCommand> {
    // All failure kinds go through one mapping to notify commands, and results that map to nothing
    // are removed.
    val failureS = Observable.mergeArray(
            resetPasswordFailureS,
            authFailureS,
            verifyEmailFailureS,
            resendConfirmationEmailResultS.ofType<ApiResult.Failure<EmptyResponse>>(),
            deleteAccountRequestFailureS
        )
        .mapToNotifyAppCommandS().filterNotNull()
    // skip(1) leaves out the first token value, so only later changes, such as a new login token
    // or the empty value after Logout, become SaveToken commands.
    val saveTokenS = tokenS.skip(1).map { SaveToken(it.value) }
    val resendSuccessS = resendConfirmationEmailResultS
        .ofType<ApiResult.Success<EmptyResponse>>()
        .map { Notify(DI.translate(R.string.android_resend_email_succeded)) }

    // withLatestFrom emits only after tokenS has emitted at least once; the token itself is
    // ignored and every reset success navigates to RESET_PASSWORD_SUCCESS.
    val passwordResendNavigateS = passwordResendSuccessS
        .withLatestFrom(tokenS)
        .map { Navigate(Screen.RESET_PASSWORD_SUCCESS, true, false) }

    // Each join-online URL becomes one OpenBrowser command.
    val openBrowserS = joinOnlineS.map (::OpenBrowser)

    val commands = Observable.mergeArray(
        failureS,
        saveTokenS,
        resendSuccessS,
        passwordResendNavigateS,
        openBrowserS
    )
    return commands
}

/**
 * A request whose fields fail gives Failure(error, null) at once without calling the API.
 * switchMap drops a pending call's result when a newer request arrives, and API errors become
 * Failure so the stream keeps running.
 */
fun resetPassword(
    requestS: Observable<ResetPassword>,
    apiResetPassword: (email: String) -> Single<EmptyResponse>
): Observable<ApiResult<EmptyResponse>> =
    requestS.switchMap { request ->
        val failureS = request.paramsErrorOrNull?.let { Observable.just(ApiResult.Failure(it, null)) }

        failureS ?: apiResetPassword(request.email)
            .map { apiSuccessEmpty }
            .toObservable()
            .onErrorReturn { ApiResult.Failure(it) }
    }

/**
 * Register and login each use their own switchMap, so a login does not cancel a pending register;
 * the results are merged in the order they arrive.
 */
fun authorize(
    registerRequestS: Observable<Register>,
    loginRequestS: Observable<Login>,
    register: (firstName: String, lastName: String, email: String, password: String) -> Single<AuthorizeResponse>, login: (email: String, password: String) -> Single<AuthorizeResponse>
): Observable<ApiResult<AuthorizeResponse>> {
    val registerResultS =
        registerRequestS
            .switchMap { registerRequest ->
                val failureS =
                    registerRequest.paramsErrorOrNull?.let { Observable.just(ApiResult.Failure(it, null)) }
                failureS ?: register(
                    registerRequest.firstName,
                    registerRequest.lastName,
                    registerRequest.email,
                    registerRequest.password
                )
                    .toObservable()
                    .map { ApiResult.Success(it) }
                    .onErrorReturn { ApiResult.Failure(it) }
            }
    // Same pattern as register: invalid fields fail immediately, otherwise the login call's
    // response or error is wrapped as an ApiResult.
    val loginResultS = loginRequestS
        .switchMap { loginRequest ->
            val failureS =
                loginRequest.paramsErrorOrNull?.let { Observable.just(ApiResult.Failure(it, null)) }
            failureS ?: login(
                loginRequest.email,
                loginRequest.password
            )
                .toObservable()
                .map { ApiResult.Success(it) }
                .onErrorReturn { ApiResult.Failure(it) }
        }
    return Observable.merge(registerResultS, loginResultS)
}

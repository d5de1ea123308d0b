package com.talsatro.perfectgym.facebookdialog

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.SaveFacebookDisabledDialogShown
import com.talsatro.perfectgym.data.ShowAlert
import com.talsatro.perfectgym.data.ofLifecycle
import com.talsatro.perfectgym.util.LifecycleCallbackType
import io.reactivex.Observable

data class FacebookDisabledDialogAppModelOutput(val commandS: Observable<AppCommand>)

/** Tells the member once, when the home screen first shows, that Facebook login is gone; then it is kept as shown. */
fun facebookDisabledDialogAppModel(eventS: Observable<AppEvent>, facebookDisabledDialogShown: Boolean?) = FacebookDisabledDialogAppModelOutput(
        if (facebookDisabledDialogShown == true) Observable.empty()
        else eventS.ofLifecycle(Screen.HOME, LifecycleCallbackType.RESUME).take(1)
                .flatMap { Observable.just(ShowAlert(DI.translate(R.string.facebook_disabled_dialog)), SaveFacebookDisabledDialogShown) })

/*
 * Maps the app model's commands onto side effects, with one branch per command type. Commands that
 * carry a value write it into the data store. The rest call a collaborator looked up through DI at
 * the moment the command runs, so the providers PGApplication assigns are the ones used.
 * RefreshData does not act directly: it loops back into the model as a user Refresh event.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.log

/** Carries each command of the app model out through the DI provider for it. */
object AppCommandExecutor : (AppCommand) -> Unit {
    override fun invoke(command: AppCommand) {
        // The command is logged before anything runs, so a failure in a branch below comes after
        // the log of the command that caused it.
        log("execute $command")
        // This is fetched before the when, so the store provider is called for every command, even
        // ones that never touch the store.
        val store = DI.providePerfectGymDataStore()
        when (command) {
            is SaveToken -> store.token = command.token
            is SaveRegistrationId -> store.registrationId = command.registrationId
            is SaveSelectedClubIds -> store.selectedClubIds = command.clubIds
            is SaveSelectedClubsFilter -> store.selectedClubsFilter = command.filter
            is SaveSelectedClubForProducts -> store.selectedClubIdForProducts = command.clubId
            is SaveSelectedClubForTrainers -> store.selectedClubIdForTrainers = command.clubId
            is SaveSelectedActivityTypes -> store.selectedActivityTypes = command.types
            is SaveUnits -> store.units = command.units
            // Bare object commands are matched by equality. Nothing in this when sets the flag
            // back to false.
            SaveFacebookDisabledDialogShown -> store.facebookDisabledDialogShown = true
            is Notify -> DI.provideNotifier()(command.message)
            is Navigate -> DI.provideNavigator()(command.screen, command.clearBackStack, command.addToBackStack)
            is OpenBrowser -> DI.provideBrowser()(command.url)
            is ShowInstagramProfile -> DI.provideInstagramBrowser()(command.url)
            is Share -> DI.provideSharer()(command.text)
            is ShowDialog -> DI.provideDialogPresenter()(command)
            is ShowAlert -> DI.provideAlertPresenter().present(command.message)
            is RequestPermissions -> DI.providePermissionsRequester()(command.permissions)
            is RequestPhoto -> DI.providePhotoRequester()(command.source)
            StartLocationUpdates -> DI.provideLocationRequester().start()
            PauseLocationUpdates -> DI.provideLocationRequester().pause()
            is AuthorizeIntegration -> DI.provideIntegrationAuthorizer()(command.url)
            // No token comes back from this call. The requester delivers it later as a
            // NewDeviceToken event on the app model.
            RequestFirebaseToken -> DI.provideFirebaseTokenRequester()()
            OpenAlarmSettings -> DI.provideAlarmSettingsOpener().open()
            // EvaluateApp and StartInAppUpdate reach the same appEvaluator(...).evaluate() with
            // the providers PGApplication assigns.
            EvaluateApp -> DI.provideAppEvaluator().evaluate()
            StartInAppUpdate -> DI.provideAppUpdateProvider().startUpdate()
            is ScheduleClassReminders -> DI.provideReminderManager().schedule(command.reminders)
            is RefreshData -> DI.provideAppModel().events.accept(AppEvent.User.Refresh(command.type))
            CompleteInAppUpdate -> DI.provideAppUpdateProvider().completeUpdate()
        }
    }
}

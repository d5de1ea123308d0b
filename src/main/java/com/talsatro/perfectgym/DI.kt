package com.talsatro.perfectgym

import android.app.Activity
import android.app.Application

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appupdate.AppUpdateProvider
import com.talsatro.perfectgym.available.CompanyUnavailable
import com.talsatro.perfectgym.available.companyUnavailableModel
import com.talsatro.perfectgym.bottombar.BottomBar
import com.talsatro.perfectgym.bottombar.bottomBarModel
import com.talsatro.perfectgym.checkin.CheckInSelection
import com.talsatro.perfectgym.checkin.checkInSelectionModel
import com.talsatro.perfectgym.checkin.qrcode.CheckInQrCode
import com.talsatro.perfectgym.checkin.qrcode.checkInQrCodeModel
import com.talsatro.perfectgym.classes.Classes
import com.talsatro.perfectgym.classes.classesModel
import com.talsatro.perfectgym.classes.details.classesDetailsModel
import com.talsatro.perfectgym.classes.details.participants.ClassesParticipants
import com.talsatro.perfectgym.classes.details.participants.classesParticipantsModel
import com.talsatro.perfectgym.classes.filter.classesFilterModel
import com.talsatro.perfectgym.classes.rating.RateClass
import com.talsatro.perfectgym.classes.rating.rateClassModel
import com.talsatro.perfectgym.classes.reminder.ReminderManager
import com.talsatro.perfectgym.clubgames.ClubGames
import com.talsatro.perfectgym.clubgames.JoinGame
import com.talsatro.perfectgym.clubgames.challenge.Challenge
import com.talsatro.perfectgym.clubgames.challenge.challengeJoinModel
import com.talsatro.perfectgym.clubgames.challenge.challengeModel
import com.talsatro.perfectgym.clubgames.clubGamesModel
import com.talsatro.perfectgym.clubgames.competition.Competition
import com.talsatro.perfectgym.clubgames.competition.competitionJoinModel
import com.talsatro.perfectgym.clubgames.competition.competitionModel
import com.talsatro.perfectgym.clubgames.details.clubGameDetailModel
import com.talsatro.perfectgym.clubs.Clubs
import com.talsatro.perfectgym.clubs.clubsModel
import com.talsatro.perfectgym.clubs.details.ClubDetailsUi
import com.talsatro.perfectgym.clubs.details.OpeningHours
import com.talsatro.perfectgym.clubs.details.clubDetailsModel
import com.talsatro.perfectgym.clubs.details.openingHoursModel
import com.talsatro.perfectgym.clubs.filter.ClubsFilter
import com.talsatro.perfectgym.clubs.filter.clubsFilterModel
import com.talsatro.perfectgym.clubs.map.Map
import com.talsatro.perfectgym.clubs.map.mapModel
import com.talsatro.perfectgym.config.Config
import com.talsatro.perfectgym.data.AccountAppOutput
import com.talsatro.perfectgym.data.ActivitiesAppOutput
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppModelOutput
import com.talsatro.perfectgym.data.AppTypeAppOutput
import com.talsatro.perfectgym.data.AuthAppOutput
import com.talsatro.perfectgym.data.BookedPtAppOutput
import com.talsatro.perfectgym.data.BuyContractAppOutput
import com.talsatro.perfectgym.data.BuyProductsAppOutput
import com.talsatro.perfectgym.data.CheckInAppOutput
import com.talsatro.perfectgym.data.ChooseClubAppOutput
import com.talsatro.perfectgym.data.ClassRemindersAppOutput
import com.talsatro.perfectgym.data.ClassesAppOutput
import com.talsatro.perfectgym.data.ClubsAppOutput
import com.talsatro.perfectgym.data.CompaniesAppOutput
import com.talsatro.perfectgym.data.CompanyAvailableAppOutput
import com.talsatro.perfectgym.data.ContractFreezeAppOutput
import com.talsatro.perfectgym.data.ContractPaymentsAppOutput
import com.talsatro.perfectgym.data.DiscountedPricesAppOutput
import com.talsatro.perfectgym.data.FavouriteClassesAppOutput
import com.talsatro.perfectgym.data.FavouritesSettingsAppOutput
import com.talsatro.perfectgym.data.GoalAppOutput
import com.talsatro.perfectgym.data.InAppUpdateAppOutput
import com.talsatro.perfectgym.data.IntegrationsAppOutput
import com.talsatro.perfectgym.data.NotificationsAppOutput
import com.talsatro.perfectgym.data.PerfectScoreAppOutput
import com.talsatro.perfectgym.data.ProductsAppOutput
import com.talsatro.perfectgym.data.PtAppOutput
import com.talsatro.perfectgym.data.RateAppAppOutput
import com.talsatro.perfectgym.data.ReferralsAppOutput
import com.talsatro.perfectgym.data.SettingsAppOutput
import com.talsatro.perfectgym.data.ShowDialog
import com.talsatro.perfectgym.data.TrainersAppOutput
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.data.repo.DelayProvider
import com.talsatro.perfectgym.datastore.PerfectGymDataStore
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.facebookdialog.FacebookDisabled
import com.talsatro.perfectgym.facebookdialog.facebookDisabledDialogModel
import com.talsatro.perfectgym.home.Home
import com.talsatro.perfectgym.home.appmodels.HomeClubAppOutput
import com.talsatro.perfectgym.home.homeModel
import com.talsatro.perfectgym.home.notifications.Notifications
import com.talsatro.perfectgym.home.notifications.details.NotificationDetails
import com.talsatro.perfectgym.home.notifications.details.notificationDetailsModel
import com.talsatro.perfectgym.home.notifications.notificationsHistoryModel
import com.talsatro.perfectgym.login.email.Login
import com.talsatro.perfectgym.login.email.emailModel
import com.talsatro.perfectgym.login.noPassword.NoPassword
import com.talsatro.perfectgym.login.noPassword.noPasswordModel
import com.talsatro.perfectgym.login.password.Password
import com.talsatro.perfectgym.login.password.passwordModel
import com.talsatro.perfectgym.login.resetPassword.ResetPassword
import com.talsatro.perfectgym.login.resetPassword.resetPasswordModel
import com.talsatro.perfectgym.login.resetPasswordSuccess.ResetPasswordSuccess
import com.talsatro.perfectgym.login.resetPasswordSuccess.resetPasswordSuccessModel
import com.talsatro.perfectgym.membership.Membership
import com.talsatro.perfectgym.membership.find.companies.FindMembershipCompanies
import com.talsatro.perfectgym.membership.find.companies.findMembershipCompaniesModel
import com.talsatro.perfectgym.membership.find.confirm.FindMembershipConfirmEmail
import com.talsatro.perfectgym.membership.find.confirm.findMembershipConfirmEmailModel
import com.talsatro.perfectgym.membership.find.email.FindMembershipEmail
import com.talsatro.perfectgym.membership.find.email.findMembershipEmailModel
import com.talsatro.perfectgym.membership.membershipModel
import com.talsatro.perfectgym.membershipbar.MembershipBar
import com.talsatro.perfectgym.membershipbar.membershipBarModel
import com.talsatro.perfectgym.onlinejoin.OnlineJoinAppModelOutput
import com.talsatro.perfectgym.photo.fullscreenPhotoModel
import com.talsatro.perfectgym.profile.Profile
import com.talsatro.perfectgym.profile.activities.Activities
import com.talsatro.perfectgym.profile.activities.activitiesModel
import com.talsatro.perfectgym.profile.activities.details.ActivityDetails
import com.talsatro.perfectgym.profile.activities.details.activityDetailsModel
import com.talsatro.perfectgym.profile.activities.filter.ActivitiesFilter
import com.talsatro.perfectgym.profile.activities.filter.activitiesFilterModel
import com.talsatro.perfectgym.profile.contracts.Contracts
import com.talsatro.perfectgym.profile.contracts.contractsModel
import com.talsatro.perfectgym.profile.contracts.details.ContractDetails
import com.talsatro.perfectgym.profile.contracts.details.contractDetailsModel
import com.talsatro.perfectgym.profile.delete.DeleteAccount
import com.talsatro.perfectgym.profile.delete.deleteAccountModel
import com.talsatro.perfectgym.profile.edit.EditProfile
import com.talsatro.perfectgym.profile.edit.editProfileModel
import com.talsatro.perfectgym.profile.goal.Goal
import com.talsatro.perfectgym.profile.goal.goalModel
import com.talsatro.perfectgym.profile.goal.wizard.GoalWizard
import com.talsatro.perfectgym.profile.goal.wizard.goalWizardModel
import com.talsatro.perfectgym.profile.integrations.Integrations
import com.talsatro.perfectgym.profile.integrations.details.IntegrationDetails
import com.talsatro.perfectgym.profile.integrations.details.integrationDetailsModel
import com.talsatro.perfectgym.profile.integrations.integrationsModel
import com.talsatro.perfectgym.profile.perfectscore.PerfectScore
import com.talsatro.perfectgym.profile.perfectscore.perfectScoreModel
import com.talsatro.perfectgym.profile.products.Products
import com.talsatro.perfectgym.profile.products.filter.FilterClub
import com.talsatro.perfectgym.profile.products.filter.filterClubModel
import com.talsatro.perfectgym.profile.products.productsModel
import com.talsatro.perfectgym.profile.profileModel
import com.talsatro.perfectgym.profile.referrals.Referrals
import com.talsatro.perfectgym.profile.referrals.prizedetails.ReferralPrizeDetails
import com.talsatro.perfectgym.profile.referrals.prizedetails.referralPrizeDetailsModel
import com.talsatro.perfectgym.profile.referrals.referralsModel
import com.talsatro.perfectgym.profile.settings.SettingsEvent
import com.talsatro.perfectgym.profile.settings.SettingsScreenState
import com.talsatro.perfectgym.profile.settings.notifications.NotificationsSettings
import com.talsatro.perfectgym.profile.settings.notifications.notificationsSettingsModel
import com.talsatro.perfectgym.profile.settings.privacy.PrivacySettings
import com.talsatro.perfectgym.profile.settings.privacy.privacySettingsModel
import com.talsatro.perfectgym.profile.settings.reminders.ClassReminder
import com.talsatro.perfectgym.profile.settings.reminders.classReminderModel
import com.talsatro.perfectgym.profile.settings.settingsModel
import com.talsatro.perfectgym.pt.booked.BookedPersonalTrainings
import com.talsatro.perfectgym.pt.booked.bookedPtModel
import com.talsatro.perfectgym.pt.filter.PtTrainersFilter
import com.talsatro.perfectgym.pt.filter.ptTrainersFilterModel
import com.talsatro.perfectgym.pt.trainer.trainerModel
import com.talsatro.perfectgym.pt.trainer.trainings.BookPersonalTrainings
import com.talsatro.perfectgym.pt.trainer.trainings.bookPersonalTrainingsModel
import com.talsatro.perfectgym.pt.trainers.PtTrainers
import com.talsatro.perfectgym.pt.trainers.ptTrainersModel
import com.talsatro.perfectgym.registration.Registration
import com.talsatro.perfectgym.registration.registrationModel
import com.talsatro.perfectgym.trainers.details.TrainerDetails
import com.talsatro.perfectgym.trainers.details.trainerDetailsModel
import com.talsatro.perfectgym.util.AlarmSettingsOpener
import com.talsatro.perfectgym.util.AlarmUtils
import com.talsatro.perfectgym.util.AlertPresenter
import com.talsatro.perfectgym.util.AppEvaluator
import com.talsatro.perfectgym.util.EventLogger
import com.talsatro.perfectgym.util.FirebasePerformanceInterceptor
import com.talsatro.perfectgym.util.LocationPublisher
import com.talsatro.perfectgym.util.LocationRequester
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.NetworkStatusPublisher
import com.talsatro.perfectgym.util.Notifier
import com.talsatro.perfectgym.util.Permission
import com.talsatro.perfectgym.util.PermissionsPublisher
import com.talsatro.perfectgym.util.PhotoSource
import com.talsatro.perfectgym.util.PhotosPublisher
import com.talsatro.perfectgym.util.QrCodeUtils
import com.talsatro.perfectgym.util.Translator
import com.talsatro.perfectgym.util.provideUiModel
import com.talsatro.perfectgym.welcome.Welcome
import com.talsatro.perfectgym.welcome.welcomeModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable

import java.text.Collator
import java.util.Locale

import org.threeten.bp.ZoneId

/**
 * Service locator for the whole app. Every dependency is a function, so each read calls it again.
 * Nothing here caches a result unless the function itself does, as realAppModel does. Properties
 * initialise in declaration order when DI is first touched. The lateinit providers must be
 * assigned before anything reads them, or the read throws UninitializedPropertyAccessException.
 * The var providers have working defaults and can be swapped out at runtime.
 */
object DI {

    /**
     * Lazy, so touching DI does not build PGAppModelImpl; it is built on the first call to
     * provideAppModel or provideAppCommandExecutor. The default lazy mode is synchronized, so
     * concurrent first calls still get one instance. After that, both providers hand out this same
     * object.
     */
    internal val realAppModel: PGAppModelImpl by lazy { PGAppModelImpl() }

    // Placeholder model that never emits anything
    val dummyAppModel: PGAppModel = object : PGAppModel {
        // Every stream completes at once without emitting, so subscribers get no data and no
        // error. The arguments are positional and must match AppModelOutput and each nested
        // output's constructor one for one. Adding a stream to any of those types means adding an
        // Observable.empty() in the same place here.
        override val output = AppModelOutput(
                AccountAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                ActivitiesAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                AuthAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                AppTypeAppOutput(Observable.empty()),
                BookedPtAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                BuyContractAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                BuyProductsAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                CheckInAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                ChooseClubAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                ClassesAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                ClassRemindersAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                ClubsAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                CompaniesAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                CompanyAvailableAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                ContractFreezeAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                ContractPaymentsAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                DiscountedPricesAppOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                FavouriteClassesAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                FavouritesSettingsAppOutput(
                        Observable.empty()
                ),
                GoalAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                HomeClubAppOutput(
                        Observable.empty()
                ),
                IntegrationsAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                NotificationsAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                OnlineJoinAppModelOutput(
                        Observable.empty(),
                        Observable.empty()
                ),
                PerfectScoreAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                PtAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                ProductsAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                RateAppAppOutput(Observable.empty()),
                ReferralsAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                SettingsAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                TrainersAppOutput(
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty(),
                        Observable.empty()
                ),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                Observable.empty(),
                InAppUpdateAppOutput(
                        Observable.empty()
                ),
                Observable.empty(),
                Observable.empty())

        // Typed on Nothing, so no value can ever be pushed into it, and subscribers to states
        // never receive an item.
        override val states = PublishRelay.create<Nothing>()
        // Accepts events, but nothing in this object subscribes. A PublishRelay with no observers
        // just discards what it is given.
        override val events: PublishRelay<AppEvent> = PublishRelay.create()

        // Nothing is held open, so there is nothing to release.
        override fun close() {
        }
    }

    /**
     * Reads through provideConfig on every access. Touching config before provideConfig is
     * assigned throws.
     */
    val config: Config get() = provideConfig()

    /**
     * Like config, this calls provideTranslator on every access and throws if that is still
     * unassigned.
     */
    val translate: Translator get() = provideTranslator()

    /**
     * Hands out realAppModel used as an (AppCommand) -> Unit. This does not go through
     * provideAppModel. If provideAppModel is replaced, for example with dummyAppModel, commands
     * still reach the real model while output comes from the replacement.
     */
    internal val provideAppCommandExecutor: () -> (AppCommand) -> Unit = { realAppModel }

    /**
     * Each call builds a new interceptor.
     */
    var provideApiPerformanceLogger: () -> FirebasePerformanceInterceptor = { FirebasePerformanceInterceptor() }

    /**
     * Defaults to the shared realAppModel. Assign a different factory, such as one returning
     * dummyAppModel, to replace the app model for every later caller.
     */
    var provideAppModel: () -> PGAppModel = { realAppModel }

    /**
     * Builds a new EventLogger on each call and pulls the db, data store and delay provider right
     * then. providePerfectGymDb, providePerfectGymDataStore and provideDelayProvider must already
     * be assigned. FirebaseAnalytics is taken from the given activity, not from
     * provideFirebaseAnalytics.
     */
    val provideEventLogger: (Activity) -> EventLogger =
            { activity: Activity -> EventLogger(providePerfectGymDb(), FirebaseAnalytics.getInstance(activity), providePerfectGymDataStore(), provideDelayProvider()) }

    /**
     * The default logger ignores both the message and the level, so logging is a no-op until this
     * is replaced.
     */
    var provideLogger: () -> (String, LogLevel) -> Unit = { { _: String, _: LogLevel -> } }

    /**
     * From here to provideAppUpdateProvider there are no defaults. Each must be assigned at
     * start-up before its first read. provideConfig and provideTranslator also back the config and
     * translate getters above.
     */
    lateinit var provideAlarmUtils: () -> AlarmUtils
    lateinit var provideAlarmSettingsOpener: () -> AlarmSettingsOpener
    lateinit var provideAlertPresenter: () -> AlertPresenter
    lateinit var provideAppEvaluator: () -> AppEvaluator
    lateinit var provideApplication: () -> Application
    /**
     * Kept apart from provideNotifier below: this one yields a Notifier, while provideNotifier
     * yields a plain (String) -> Unit.
     */
    lateinit var provideBoxNotifier: () -> Notifier
    lateinit var provideBrowser: () -> (String) -> Unit
    lateinit var provideConfig: () -> Config
    lateinit var provideCollator: () -> Collator
    lateinit var provideDataRepo: () -> DataRepo
    lateinit var provideDelayProvider: () -> DelayProvider
    lateinit var provideDialogPresenter: () -> (ShowDialog) -> Unit
    lateinit var provideEmailOpenClient: () -> () -> Unit
    lateinit var provideFirebaseAnalytics: () -> FirebaseAnalytics
    lateinit var provideFirebaseTokenRequester: () -> () -> Unit
    lateinit var provideIntegrationAuthorizer: () -> (String) -> Unit
    lateinit var provideLocale: () -> Locale
    lateinit var provideLocationRequester: () -> LocationRequester
    lateinit var provideLocationPublisher: () -> LocationPublisher
    /**
     * The navigator takes a Screen and two Boolean flags, in that positional order. Callers must
     * keep the order, because swapping the flags still compiles.
     */
    lateinit var provideNavigator: () -> (Screen, Boolean, Boolean) -> Unit
    lateinit var provideNetworkStatusPublisher: () -> NetworkStatusPublisher
    lateinit var provideNotifier: () -> (String) -> Unit
    lateinit var providePerfectGymApi: () -> PerfectGymApi
    lateinit var providePerfectGymDataStore: () -> PerfectGymDataStore
    lateinit var providePerfectGymDb: () -> PerfectGymDb
    lateinit var providePerfectGymQrCodeUtils: () -> QrCodeUtils
    lateinit var providePermissionsPublisher: () -> PermissionsPublisher
    lateinit var providePermissionsRequester: () -> (List<Permission>) -> Unit
    lateinit var providePhotoRequester: () -> (PhotoSource) -> Unit
    lateinit var providePhotosPublisher: () -> PhotosPublisher
    lateinit var provideReminderManager: () -> ReminderManager
    lateinit var provideSharer: () -> (String) -> Unit
    lateinit var provideTimeZoneId: () -> ZoneId
    lateinit var provideTranslator: () -> Translator
    lateinit var provideUserAgentHeader: () -> String
    lateinit var provideInstagramBrowser: () -> (String) -> Unit
    lateinit var provideAppUpdateProvider: () -> AppUpdateProvider

    /**
     * Each screen model factory below is wrapped by provideUiModel. These initialisers run in
     * order when DI is first loaded, so provideUiModel is called for every screen at that point,
     * not when a screen opens. All are var, so a single screen's model can be swapped without
     * touching the others.
     */
    var provideActivitiesFilterModel: () -> PGModel<ActivitiesFilter.State, ActivitiesFilter.Event> = provideUiModel(::activitiesFilterModel)
    var provideActivitiesModel: () -> PGModel<Activities.State, Activities.Event> = provideUiModel(::activitiesModel)
    var provideActivityDetailsModel: () -> PGModel<ActivityDetails.State, ActivityDetails.Event> = provideUiModel(::activityDetailsModel)
    var provideBookedPtModel: () -> PGModel<BookedPersonalTrainings.State, BookedPersonalTrainings.Event> = provideUiModel(::bookedPtModel)
    var provideBottomBarModel: () -> PGModel<BottomBar.State, BottomBar.Event> = provideUiModel(::bottomBarModel)
    /**
     * Shares JoinGame.State and JoinGame.Event with provideCompetitionJoinModel. The two differ
     * only in the factory wrapped, so a caller can't tell them apart by type.
     */
    var provideChallengeJoinModel: () -> PGModel<JoinGame.State, JoinGame.Event> = provideUiModel(::challengeJoinModel)
    var provideChallengeModel: () -> PGModel<Challenge.State, Challenge.Event> = provideUiModel(::challengeModel)
    var provideCheckInQrCodeModel: () -> PGModel<CheckInQrCode.State, CheckInQrCode.Event> = provideUiModel(::checkInQrCodeModel)
    var provideCheckInSelectionModel: () -> PGModel<CheckInSelection.State, CheckInSelection.Event> = provideUiModel(::checkInSelectionModel)
    var provideClassesDetailsModel: () -> PGModel<com.talsatro.perfectgym.classes.details.ClassesDetails.State, com.talsatro.perfectgym.classes.details.ClassesDetails.Event> = provideUiModel(::classesDetailsModel)
    var provideClassesFilterModel: () -> PGModel<com.talsatro.perfectgym.classes.filter.ClassesFilter.State, com.talsatro.perfectgym.classes.filter.ClassesFilter.Event> = provideUiModel(::classesFilterModel)
    var provideClassesModel: () -> PGModel<Classes.State, Classes.Event> = provideUiModel(::classesModel)
    var provideClassesParticipantsModel: () -> PGModel<ClassesParticipants.State, ClassesParticipants.Event> = provideUiModel(::classesParticipantsModel)
    var provideClassReminderModel: () -> PGModel<ClassReminder.State, ClassReminder.Event> = provideUiModel(::classReminderModel)
    var provideClubDetailsModel: () -> PGModel<ClubDetailsUi.State, ClubDetailsUi.Event> = provideUiModel(::clubDetailsModel)
    /**
     * Star-projected, so the State and Event types are not known at this point. Callers that need
     * them must cast. The same applies to provideFullscreenPhotoModel.
     */
    var provideClubGameDetailModel: () -> PGModel<*, *> = provideUiModel(::clubGameDetailModel)
    var provideClubGamesModel: () -> PGModel<ClubGames.State, ClubGames.Event> = provideUiModel(::clubGamesModel)
    var provideClubsModel: () -> PGModel<Clubs.State, Clubs.Event> = provideUiModel(::clubsModel)
    var provideClubsFilterModel: () -> PGModel<ClubsFilter.State, ClubsFilter.Event> = provideUiModel(::clubsFilterModel)
    var provideCompanyUnavailableModel: () -> PGModel<CompanyUnavailable.State, CompanyUnavailable.Event> = provideUiModel(::companyUnavailableModel)
    /**
     * Same State and Event types as provideChallengeJoinModel, built from competitionJoinModel
     * instead.
     */
    var provideCompetitionJoinModel: () -> PGModel<JoinGame.State, JoinGame.Event> = provideUiModel(::competitionJoinModel)
    var provideCompetitionModel: () -> PGModel<Competition.State, Competition.Event> = provideUiModel(::competitionModel)
    var provideContractDetailsModel: () -> PGModel<ContractDetails.State, ContractDetails.Event> = provideUiModel(::contractDetailsModel)
    var provideContractsModel: () -> PGModel<Contracts.State, Contracts.Event> = provideUiModel(::contractsModel)
    var provideDeleteAccountModel: () -> PGModel<DeleteAccount.State, DeleteAccount.Event> = provideUiModel(::deleteAccountModel)
    var provideEditProfileModel: () -> PGModel<EditProfile.State, EditProfile.Event> = provideUiModel(::editProfileModel)
    var provideEmailModel: () -> PGModel<Login.State, Login.Event> = provideUiModel(::emailModel)
    var provideFacebookDisabledDialogModel: () -> PGModel<FacebookDisabled.State, FacebookDisabled.Event> = provideUiModel(::facebookDisabledDialogModel)
    var provideFilterClubModel: () -> PGModel<FilterClub.State, FilterClub.Event> = provideUiModel(::filterClubModel)
    var provideFindMembershipCompaniesModel: () -> PGModel<FindMembershipCompanies.State, FindMembershipCompanies.Event> = provideUiModel(::findMembershipCompaniesModel)
    var provideFindMembershipConfirmEmailModel: () -> PGModel<FindMembershipConfirmEmail.State, FindMembershipConfirmEmail.Event> = provideUiModel(::findMembershipConfirmEmailModel)
    var provideFindMembershipEmailModel: () -> PGModel<FindMembershipEmail.State, FindMembershipEmail.Event> = provideUiModel(::findMembershipEmailModel)
    /**
     * Star-projected like provideClubGameDetailModel, so callers get no State or Event type from
     * here.
     */
    var provideFullscreenPhotoModel: () -> PGModel<*, *> = provideUiModel(::fullscreenPhotoModel)
    var provideGoalModel: () -> PGModel<Goal.State, Goal.Event> = provideUiModel(::goalModel)
    var provideGoalWizardModel: () -> PGModel<GoalWizard.State, GoalWizard.Event> = provideUiModel(::goalWizardModel)
    var provideHomeModel: () -> PGModel<Home.State, Home.Event> = provideUiModel(::homeModel)
    var provideIntegrationsModel: () -> PGModel<Integrations.State, Integrations.Event> = provideUiModel(::integrationsModel)
    var provideIntegrationDetailsModel: () -> PGModel<IntegrationDetails.State, IntegrationDetails.Event> = provideUiModel(::integrationDetailsModel)
    /**
     * Map here is the imported clubs map screen. That import shadows kotlin.collections.Map for
     * this whole file, so a collection Map used in this file would need its full name.
     */
    var provideMapModel: () -> PGModel<Map.State, Map.Event> = provideUiModel(::mapModel)
    var provideMembershipBarModel: () -> PGModel<MembershipBar.State, MembershipBar.Event> = provideUiModel(::membershipBarModel)
    var provideMembershipModel: () -> PGModel<Membership.State, Membership.Event> = provideUiModel(::membershipModel)
    var provideNoPasswordModel: () -> PGModel<NoPassword.State, NoPassword.Event> = provideUiModel(::noPasswordModel)
    var provideNotificationDetailsModel: () -> PGModel<NotificationDetails.State, NotificationDetails.Event> = provideUiModel(::notificationDetailsModel)
    var provideNotificationsHistoryModel: () -> PGModel<Notifications.State, Notifications.Event> = provideUiModel(::notificationsHistoryModel)
    var provideNotificationsSettingsModel: () -> PGModel<NotificationsSettings.State, NotificationsSettings.Event> = provideUiModel(::notificationsSettingsModel)
    var provideOpeningHoursModel: () -> PGModel<OpeningHours.State, OpeningHours.Event> = provideUiModel(::openingHoursModel)
    var providePasswordModel: () -> PGModel<Password.State, Password.Event> = provideUiModel(::passwordModel)
    var providePerfectScoreModel: () -> PGModel<PerfectScore.State, PerfectScore.Event> = provideUiModel(::perfectScoreModel)
    var providePrivacySettingsModel: () -> PGModel<PrivacySettings.State, PrivacySettings.Event> = provideUiModel(::privacySettingsModel)
    var provideProductsModel: () -> PGModel<Products.State, Products.Event> = provideUiModel(::productsModel)
    var provideProfileModel: () -> PGModel<Profile.State, Profile.Event> = provideUiModel(::profileModel)
    var providePtTrainersFilterModel: () -> PGModel<PtTrainersFilter.State, PtTrainersFilter.Event> = provideUiModel(::ptTrainersFilterModel)
    var providePtTrainersModel: () -> PGModel<PtTrainers.State, PtTrainers.Event> = provideUiModel(::ptTrainersModel)
    var provideBookPersonalTrainingsModel: () -> PGModel<BookPersonalTrainings.State, BookPersonalTrainings.Event> = provideUiModel(::bookPersonalTrainingsModel)
    var provideTrainerModel: () -> PGModel<com.talsatro.perfectgym.pt.trainer.Trainer.State, com.talsatro.perfectgym.pt.trainer.Trainer.Event> = provideUiModel(::trainerModel)
    var provideReferralsModel: () -> PGModel<Referrals.State, Referrals.Event> = provideUiModel(::referralsModel)
    var provideReferralPrizeDetailsModel: () -> PGModel<ReferralPrizeDetails.State, ReferralPrizeDetails.Event> = provideUiModel(::referralPrizeDetailsModel)
    var provideRateClassModel: () -> PGModel<RateClass.State, RateClass.Event> = provideUiModel(::rateClassModel)
    var provideRegistrationModel: () -> PGModel<Registration.State, Registration.Event> = provideUiModel(::registrationModel)
    var provideResetPasswordModel: () -> PGModel<ResetPassword.State, ResetPassword.Event> = provideUiModel(::resetPasswordModel)
    var provideResetPasswordSuccessModel: () -> PGModel<ResetPasswordSuccess.State, ResetPasswordSuccess.Event> = provideUiModel(::resetPasswordSuccessModel)
    /**
     * Settings uses the top-level SettingsScreenState and SettingsEvent types, not nested State
     * and Event types like the other screens.
     */
    var provideSettingsModel: () -> PGModel<SettingsScreenState, SettingsEvent> = provideUiModel(::settingsModel)
    var provideTrainerDetailsModel: () -> PGModel<TrainerDetails.State, TrainerDetails.Event> = provideUiModel(::trainerDetailsModel)
    var provideWelcomeModel: () -> PGModel<Welcome.State, Welcome.Event> = provideUiModel(::welcomeModel)
}

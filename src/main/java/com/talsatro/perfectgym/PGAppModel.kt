/*
 * Builds the app's whole reactive model. appModel takes the UI and system event stream, the
 * database query streams, the API and storage calls, and the values restored from an earlier
 * session. It creates each feature model in dependency order, so later models can consume streams
 * that earlier ones expose. Relays close the loops where an earlier model needs output from a
 * later one: the current user, the classes filter and data refresh requests. Shared clock streams
 * drive periodic work, and every model's commands are merged into one shared command stream that
 * is returned with the models in an AppModelOutput. The two helper functions derive an app-start
 * API result and the company ids of the clubs chosen in the classes filter.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.account.accountsAppModel
import com.talsatro.perfectgym.account.mapToSelectedCompanyId
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.apiSuccessEmpty
import com.talsatro.perfectgym.apptype.appTypeAppModel
import com.talsatro.perfectgym.appupdate.inAppUpdateAppModel
import com.talsatro.perfectgym.auth.authAppModel
import com.talsatro.perfectgym.available.companyAvailableAppModel
import com.talsatro.perfectgym.checkin.checkInAppModel
import com.talsatro.perfectgym.classes.classesAppModel
import com.talsatro.perfectgym.classes.favouriteClassesAppModel
import com.talsatro.perfectgym.classes.filter.favouritesSettingsAppModel
import com.talsatro.perfectgym.classes.rating.rateAppAppModel
import com.talsatro.perfectgym.clubs.chooseClubAppModel
import com.talsatro.perfectgym.clubs.clubsAppModel
import com.talsatro.perfectgym.clubs.composeSelectedClubIdListS
import com.talsatro.perfectgym.data.AccountPrivacySettings
import com.talsatro.perfectgym.data.composeAppCommandS
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ofLifecycle
import com.talsatro.perfectgym.data.AppModelOutput
import com.talsatro.perfectgym.data.AuthorizeResponse
import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.BoughtProduct
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.ClubDetails
import com.talsatro.perfectgym.data.ClubsFilterType
import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import com.talsatro.perfectgym.data.ContractFreezeLink
import com.talsatro.perfectgym.data.CreateContractLink
import com.talsatro.perfectgym.data.CreateGoalParam
import com.talsatro.perfectgym.data.CreateGoalResponse
import com.talsatro.perfectgym.data.refreshUserDataAppModel
import com.talsatro.perfectgym.data.dataAppModel
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DaysFilter
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.DbAccountNotificationsSettings
import com.talsatro.perfectgym.data.DbClassBooking
import com.talsatro.perfectgym.data.DbClassReminderDialogSettings
import com.talsatro.perfectgym.data.DbClassesParticipant
import com.talsatro.perfectgym.data.DbClassesVisit
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.DbContractCharge
import com.talsatro.perfectgym.data.DbFavouriteClassType
import com.talsatro.perfectgym.data.DbFavouriteClub
import com.talsatro.perfectgym.data.DbFavouriteTrainer
import com.talsatro.perfectgym.data.DbFavouritesSettings
import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.DbPendingOrder
import com.talsatro.perfectgym.data.DbPerfectScore
import com.talsatro.perfectgym.data.DbPerfectScoreLevel
import com.talsatro.perfectgym.data.DbPerfectScoreSettings
import com.talsatro.perfectgym.data.DbPersonalTrainingBooking
import com.talsatro.perfectgym.data.DbPersonalTrainingType
import com.talsatro.perfectgym.data.DbProductCategory
import com.talsatro.perfectgym.data.DbPushNotification
import com.talsatro.perfectgym.data.DbRateAppDialogSettings
import com.talsatro.perfectgym.data.DbTrainerSkill
import com.talsatro.perfectgym.data.DiscountedProductPrice
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.EndGoalResponse
import com.talsatro.perfectgym.data.FacilityBookingLink
import com.talsatro.perfectgym.data.FamilyBookingLink
import com.talsatro.perfectgym.data.fetchClassesParticipantsAppModel
import com.talsatro.perfectgym.data.FullClassesDetails
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import com.talsatro.perfectgym.data.GenerateReferralResponse
import com.talsatro.perfectgym.data.GoalWithProgresses
import com.talsatro.perfectgym.data.Notify
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.PendingOrder
import com.talsatro.perfectgym.data.PerfectScoreToSLink
import com.talsatro.perfectgym.data.PersonalTraining
import com.talsatro.perfectgym.data.ProductPaymentPlan
import com.talsatro.perfectgym.data.ReferralsDetails
import com.talsatro.perfectgym.data.RegisterDeviceResponse
import com.talsatro.perfectgym.data.RemoteAccountContract
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.RequestTokenResponse
import com.talsatro.perfectgym.data.Share
import com.talsatro.perfectgym.data.StreamingLink
import com.talsatro.perfectgym.data.TimelineActivityWithStats
import com.talsatro.perfectgym.data.TrackingService
import com.talsatro.perfectgym.data.TrackingServiceWithConfigurations
import com.talsatro.perfectgym.data.Trainer
import com.talsatro.perfectgym.data.Units
import com.talsatro.perfectgym.data.UpdateAccountResponse
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.deviceregistration.deviceRegistrationAppModel
import com.talsatro.perfectgym.entitiesendpoint.requests.ApiDiscoverRemoteAccountsParams
import com.talsatro.perfectgym.entitiesendpoint.requests.DiscountedProductPriceParams
import com.talsatro.perfectgym.entitiesendpoint.requests.FirebaseDeviceRegistrationParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateCreateContractLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFacilityBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFamilyBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GeneratePaymentLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.RateClassParams
import com.talsatro.perfectgym.entitiesendpoint.requests.UpdateAccountNotificationsSettingsParams
import com.talsatro.perfectgym.entitiesendpoint.requests.UpdateAccountParams
import com.talsatro.perfectgym.entitiesendpoint.responses.VerifyEmailGoApiResult
import com.talsatro.perfectgym.facebookdialog.facebookDisabledDialogAppModel
import com.talsatro.perfectgym.home.appmodels.facilityBookingAppModel
import com.talsatro.perfectgym.home.appmodels.familyBookingAppModel
import com.talsatro.perfectgym.home.appmodels.homeClubAppModel
import com.talsatro.perfectgym.home.notifications.notificationsAppModel
import com.talsatro.perfectgym.membership.find.companiesAppModel
import com.talsatro.perfectgym.navigation.navigationAppModel
import com.talsatro.perfectgym.onlinejoin.onlineJoinAppModel
import com.talsatro.perfectgym.profile.activities.activitiesAppModel
import com.talsatro.perfectgym.profile.contracts.buyContractAppModel
import com.talsatro.perfectgym.profile.contracts.details.contractFreezeAppModel
import com.talsatro.perfectgym.profile.contracts.details.contractPaymentsAppModel
import com.talsatro.perfectgym.profile.goal.goalAppModel
import com.talsatro.perfectgym.profile.integrations.integrationsAppModel
import com.talsatro.perfectgym.profile.perfectscore.perfectScoreAppModel
import com.talsatro.perfectgym.profile.products.buyProductsAppModel
import com.talsatro.perfectgym.profile.products.discountedPricesAppModel
import com.talsatro.perfectgym.profile.products.productsAppModel
import com.talsatro.perfectgym.profile.referrals.referralsAppModel
import com.talsatro.perfectgym.profile.settings.settingsAppModel
import com.talsatro.perfectgym.profile.settings.reminders.classRemindersAppModel
import com.talsatro.perfectgym.pt.bookedPtAppModel
import com.talsatro.perfectgym.pt.personalTrainingsAppModel
import com.talsatro.perfectgym.trainers.trainersAppModel
import com.talsatro.perfectgym.util.DebugAction
import com.talsatro.perfectgym.util.LifecycleCallbackType
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.toDebugActionS
import com.talsatro.perfectgym.util.toFakeUserLocationS
import com.talsatro.perfectgym.util.subscribeForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.mapWithObservable
import com.talsatro.perfectgym.util.startWithNull
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

import java.io.File
import java.util.concurrent.TimeUnit

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

/**
 * All collaborators are injected as functions or streams, including the Clock and the Scheduler,
 * so a test can pass a fixed clock and a test scheduler. The old* parameters restore what an
 * earlier session selected; null means nothing was stored, and each model decides its own default.
 * delayAfter is only passed on to the navigation model.
 */
fun appModel(
        eventS: Observable<AppEvent>,
        dataRepo: DataRepo,
        dbClearUserData: () -> Completable,
        dbClearMembershipData: () -> Completable,
        dbClearDeletedData: () -> Completable,
        dbClearOutdatedEntities: (Instant) -> Completable,
        dbClearPendingOrders: () -> Completable,
        dbDeletePendingOrder: (String) -> Completable,
        dbSavePendingOrders: (List<DbPendingOrder>) -> Completable,
        dbSaveClassReminderSettingsS: (DbClassReminderDialogSettings) -> Completable,
        dbSaveRateAppDialogSettings: (DbRateAppDialogSettings) -> Completable,
        dbSaveFavouriteSettings: (DbFavouritesSettings) -> Completable,
        dbSavePerfectScoreSettings: (DbPerfectScoreSettings) -> Completable,
        dbMarkNotificationAsRead: (Long) -> Completable,
        dbMarkAllNotificationsAsRead: () -> Completable,
        accountNotificationsSettingsS: Observable<DbLoadResult<DbAccountNotificationsSettings>>,
        availableProductsInClubS: (Long) -> Observable<DbLoadResult<List<AvailableProduct>>>,
        boughtProductsS: (Instant) -> Observable<DbLoadResult<List<BoughtProduct>>>,
        classBookingsS: Observable<DbLoadResult<List<DbClassBooking>>>,
        classDetailsS: (Long) -> Observable<DbLoadResult<FullClassesDetails?>>,
        classesDetailsS: (ClassesFilter) -> Observable<DbLoadResult<List<ClassesDetails>>>,
        classParticipantsS: (Long) -> Observable<DbLoadResult<List<DbClassesParticipant>>>,
        classReminderDialogSettingsS: Observable<DbLoadResult<DbClassReminderDialogSettings>>,
        clubS: (Long) -> Observable<Optional<DbClub>>,
        clubsS: Observable<DbLoadResult<List<DbClub>>>,
        clubDetailsS: (Long, Instant, Instant) -> Observable<DbLoadResult<ClubDetails>>,
        companiesS: Observable<DbLoadResult<List<DbCompany>>>,
        contractChargesS: Observable<DbLoadResult<List<DbContractCharge>>>,
        daysWithBookedClassesS: (DaysFilter) -> Observable<DbLoadResult<Set<LocalDate>>>,
        daysWithClassesS: (DaysFilter) -> Observable<DbLoadResult<Set<LocalDate>>>,
        favouriteClassesS: Observable<DbLoadResult<List<DbFavouriteClassType>>>,
        favouriteClubS: Observable<DbLoadResult<List<DbFavouriteClub>>>,
        favouriteSettingsS: Observable<DbLoadResult<DbFavouritesSettings>>,
        featureSettingsS: Observable<DbLoadResult<List<DbFeatureSetting>>>,
        favouriteTrainersS: Observable<DbLoadResult<List<DbFavouriteTrainer>>>,
        goalS: Observable<DbLoadResult<GoalWithProgresses>>,
        paymentPlanIdsS: (Long) -> Observable<DbLoadResult<List<Long>>>,
        dbPendingOrdersS: Observable<DbLoadResult<List<DbPendingOrder>>>,
        pendingOrdersS: Observable<DbLoadResult<List<PendingOrder>>>,
        perfectScoreS: Observable<DbLoadResult<DbPerfectScore>>,
        perfectScoreLevelsS: Observable<DbLoadResult<List<DbPerfectScoreLevel>>>,
        perfectScoreSettingsS: Observable<DbLoadResult<DbPerfectScoreSettings>>,
        personalTrainingBookingsS: Observable<DbLoadResult<List<DbPersonalTrainingBooking>>>,
        personalTrainingTypesS: (Long) -> Observable<DbLoadResult<List<DbPersonalTrainingType>>>,
        productCategoriesS: (Long) -> Observable<DbLoadResult<List<DbProductCategory>>>,
        productPaymentPlansS: Observable<DbLoadResult<List<ProductPaymentPlan>>>,
        pushNotificationS: (Long) -> Observable<DbLoadResult<DbPushNotification>>,
        pushNotificationsS: Observable<DbLoadResult<List<DbPushNotification>>>,
        rateAppDialogSettingsS: Observable<DbLoadResult<DbRateAppDialogSettings>>,
        referralsDetailsS: Observable<DbLoadResult<ReferralsDetails>>,
        remoteAccountContractsS: Observable<DbLoadResult<List<RemoteAccountContract>>>,
        remoteAccountsDetailsS: Observable<DbLoadResult<List<RemoteAccountDetails>>>,
        timelineActivitiesWithStatsS: (List<String>) -> Observable<DbLoadResult<List<TimelineActivityWithStats>>>,
        timelineActivityWithStatsS: (Long) -> Observable<DbLoadResult<TimelineActivityWithStats>>,
        trackingServicesS: Observable<DbLoadResult<List<TrackingService>>>,
        trackingServiceConfigurationS: (Long) -> Observable<DbLoadResult<TrackingServiceWithConfigurations>>,
        trackingServicesWithConfigurationsS: Observable<DbLoadResult<List<TrackingServiceWithConfigurations>>>,
        trainerS: (Long) -> Observable<DbLoadResult<Trainer>>,
        trainersInClubS: (Long) -> Observable<DbLoadResult<List<Trainer>>>,
        trainerInCompanyS: (Long) -> Observable<DbLoadResult<List<Trainer>>>,
        trainersSkillsInCompanyS: (Long) -> Observable<DbLoadResult<List<DbTrainerSkill>>>,
        unratedClassesVisitsS: Observable<DbLoadResult<List<DbClassesVisit>>>,
        upcomingClassesDetailsS: (Instant, Long?) -> Observable<DbLoadResult<List<FullClassesDetails>>>,
        userAccountS: Observable<DbLoadResult<DbAccount>>,
        visibleClubsS: Observable<DbLoadResult<List<DbClub>>>,
        apiSendNewUserStarted: (String) -> Single<EmptyResponse>,
        apiRefreshUserData: (String) -> Single<EmptyResponse>,
        apiUpdateAccountNotificationsSettings: (String, UpdateAccountNotificationsSettingsParams) -> Single<EmptyResponse>,
        apiGetAccountPrivacySettings: (String) -> Single<List<AccountPrivacySettings>>,
        apiUpdateAccountPrivacySettings: (String, AccountPrivacySettings) -> Single<EmptyResponse>,
        apiUpdateAccount: (String, UpdateAccountParams) -> Single<UpdateAccountResponse>,
        apiSelectRemoteAccount: (String, Long) -> Single<EmptyResponse>,
        apiUpdateAccountPhoto: (String, File) -> Single<UpdateAccountResponse>,
        apiRegisterDevice: (String, String) -> Single<RegisterDeviceResponse>,
        apiUpdateDeviceRegistration: (String, FirebaseDeviceRegistrationParams) -> Single<EmptyResponse>,
        apiUnregisterDevice: (String, String) -> Single<EmptyResponse>,
        apiResetPassword: (String) -> Single<EmptyResponse>,
        apiResendEmailConfirmationLink: (String) -> Single<EmptyResponse>,
        apiRegister: (String, String, String, String) -> Single<AuthorizeResponse>,
        apiLogin: (String, String) -> Single<AuthorizeResponse>,
        apiOnlineJoinUrl: () -> Single<String>,
        apiVerifyEmail: (String) -> Single<VerifyEmailGoApiResult.Action>,
        apiDeleteActivity: (String, Long) -> Single<EmptyResponse>,
        apiRequestToken: (String, Long) -> Single<RequestTokenResponse>,
        apiConnectOauth1Integration: (String, Long, String, String) -> Single<ConnectIntegrationResponse>,
        apiConnectOauth2Integration: (String, Long, String) -> Single<ConnectIntegrationResponse>,
        apiDisconnectTrackingService: (String, Long) -> Single<EmptyResponse>,
        apiUpdateActivityConfiguration: (String, Long, Boolean) -> Single<EmptyResponse>,
        apiCreateGoal: (String, CreateGoalParam) -> Single<CreateGoalResponse>,
        apiEndGoal: (String, Long) -> Single<EndGoalResponse>,
        apiGenerateQrCode: (String, Long) -> Single<GenerateQrCodeResponse>,
        apiGenerateReferral: (String) -> Single<GenerateReferralResponse>,
        apiRateClasses: (String, RateClassParams) -> Single<EmptyResponse>,
        apiDismissRating: (String, Long) -> Single<EmptyResponse>,
        apiDiscoverRemoteAccount: (String, ApiDiscoverRemoteAccountsParams) -> Single<EmptyResponse>,
        apiGeneratePaymentLink: (String, GeneratePaymentLinkParams) -> Single<GeneratePaymentLinkResponse>,
        apiGetPaymentStatus: (String, String) -> Single<PaymentStatus>,
        apiGenerateStreamingLink: (String, Long) -> Single<StreamingLink>,
        apiGenerateFacilityBookingLink: (String, GenerateFacilityBookingLinkParams) -> Single<FacilityBookingLink>,
        apiContractFreezeLink: (String, Long, String) -> Single<ContractFreezeLink>,
        apiAddClubToFavourites: (String, Long) -> Single<EmptyResponse>,
        apiRemoveClubFromFavourites: (String, Long) -> Single<EmptyResponse>,
        apiAddTrainerToFavourites: (String, Long) -> Single<EmptyResponse>,
        apiRemoveTrainerFromFavourites: (String, Long) -> Single<EmptyResponse>,
        apiAddClassTypeToFavourites: (String, Long) -> Single<EmptyResponse>,
        apiRemoveClassTypeFromFavourites: (String, Long) -> Single<EmptyResponse>,
        apiGenerateFamilyBookingLink: (String, GenerateFamilyBookingLinkParams) -> Single<FamilyBookingLink>,
        apiGenerateCreateContractLink: (String, GenerateCreateContractLinkParams) -> Single<CreateContractLink>,
        apiGetDiscountedProductPrice: (String, DiscountedProductPriceParams) -> Single<List<DiscountedProductPrice>>,
        apiGetAllPersonalTrainings: (String, Long, Long) -> Single<List<PersonalTraining>>,
        apiGeneratePerfectScoreToSLink: (String, Long) -> Single<PerfectScoreToSLink>,
        apiRequestAccountDelete: (String) -> Single<EmptyResponse>,
        utilsGenerateEmergencyQrCode: (Long, Instant) -> Single<GenerateQrCodeResponse>,
        utilsIsSetExactAlarmPermissionGranted: () -> Single<Boolean>,
        clock: Clock,
        oldToken: String? = null,
        oldRegistrationId: String? = null,
        oldSelectedClubsFilter: ClubsFilterType? = null,
        oldSelectedClubsIds: List<Long>? = null,
        oldSelectedClubIdForProducts: Long? = null,
        oldSelectedClubIdForTrainers: Long? = null,
        oldSelectedActivityTypes: List<String>? = null,
        oldUnits: Units? = null,
        facebookDisabledDialogShown: Boolean?,
        scheduler: Scheduler,
        delayAfter: Long = 100
): AppModelOutput {

    // The handler is empty, so nothing reacts to events here; each model below filters eventS for
    // its own event types with ofType or ofLifecycle.
    eventS.subscribeForever { }

    // Emits once right away through startWith(0), then every 300 ms on the injected scheduler. The
    // tick counter is thrown away and replaced by clock.instant(), so a fixed clock yields the
    // same instant on every tick. Only the check-in model consumes this fast stream.
    val currentTimeS = Observable.interval(300, TimeUnit.MILLISECONDS, scheduler)
            .startWith(0)
            .map { clock.instant() }
            .observeOn(scheduler)
            .shareStatesForever()

    // Emits a minute-resolution instant, one at start and then one every minute. The home club
    // model uses it, and it is also exposed in the output.
    val minuteTickS = Observable.interval(1, TimeUnit.MINUTES, scheduler)
            .startWith(0)
            .map { clock.instant() }
            .observeOn(scheduler)
            .shareStatesForever()

    // One instant on subscribe, then one every 10 minutes. This single shared stream drives the
    // periodic refresh in perfect score, products, buying products, data, classes and contract
    // payments, and it is the current time that clubs get.
    val currentTimeTenMinutesS = Observable.interval(10, TimeUnit.MINUTES, scheduler)
            .startWith(0)
            .map { clock.instant() }
            .observeOn(scheduler)
            .shareStatesForever()

    // Emits one instant at start and then one every 15 minutes. The rate-app model uses the
    // instant, while the clubs model gets it mapped to Unit as a bare trigger.
    val currentTimeQuarterS =
            Observable.interval(15, TimeUnit.MINUTES, scheduler)
                    .startWith(0)
                    .map { clock.instant() }
                    .observeOn(scheduler)
                    .shareStatesForever()

    // A daily tick that starts with an immediate emission. It is only exposed in the output and is
    // not consumed by any model built here.
    val clockTick = Observable.interval(1L, TimeUnit.DAYS, scheduler).startWith(0)
            .map { clock.instant() }
            .observeOn(scheduler)
            .shareStatesForever()

    // Debug actions are parsed out of the same event stream. Their downstream uses are a forced
    // full refresh and fake user locations.
    val debugActionS = eventS.toDebugActionS()

    // Relays feed outputs of models created further down back into models created earlier
    val classesCurrentFilterS = BehaviorRelay.create<ClassesFilter>()
    // authAppModel needs the current user before accountsAppModel exists. The relay is handed to
    // auth first and is fed from account.userAccountS further down. A PublishRelay keeps no last
    // value, so only values emitted after a subscriber attaches reach it.
    val currentUserS = PublishRelay.create<Optional<DbAccount>>()
    // Collects every data refresh request for dataAppModel. Typed requests come from user Refresh
    // events, and DataType.All requests come from pushes, debug actions and the account model.
    val refreshC = PublishRelay.create<DataType>()

    // The handler is empty here as well; the debug actions are read by the filters below.
    debugActionS.subscribeForever { }

    // A user Refresh event forwards only its DataType, so the data model refreshes just that kind
    // of data.
    eventS.ofType<AppEvent.User.Refresh>()
            .map { it.type }
            .subscribeForever(refreshC)

    // Tracks the module the user is in, from two sources: an explicit ChooseModule event, or a
    // resumed screen mapped through getModule. Screens that map to UNKNOWN are dropped, so they
    // never reset the current module. startWith gives subscribers a value before any event, and
    // distinctUntilChanged suppresses repeats. For example, resuming two screens of the same
    // module emits that module once.
    val currentModule =
            Observable.merge(
                    eventS.ofType<AppEvent.User.ChooseModule>()
                            .map { it.module },
                    eventS.ofLifecycle(LifecycleCallbackType.RESUME)
                            .map { getModule(it.screen) }
                            .filter { it != Module.UNKNOWN }
            )
                    .startWith(Module.UNKNOWN)
                    .distinctUntilChanged()
                    .observeOn(scheduler)
                    .shareStatesForever()

    // isUniversalS from the app type is read by the companies, account, perfect score, company
    // availability and navigation models.
    val appType = appTypeAppModel().output

    // Kotlin destructuring is positional (component1 to component6), so reordering the output's
    // properties would silently swap these streams. tokenS is the session token that nearly every
    // model below uses to call the API. oldToken restores a previous session, and currentUserS is
    // the relay that is filled later.
    val (tokenS, verifyEmailActionS, authAccNotFoundS, emailConfirmedS, auth, authCommandS) = authAppModel(
            eventS.ofType<AppEvent.User.Auth>(),
            currentUserS,
            apiResetPassword,
            apiResendEmailConfirmationLink,
            apiVerifyEmail,
            apiRegister,
            apiLogin,
            apiRequestAccountDelete,
            oldToken
    )

    // Receives only ChooseMembershipCompany events. allCompaniesS feeds the account and company
    // availability models, and visibleCompaniesS feeds clubs.
    val (companies, companiesCommandS) = companiesAppModel(
            eventS.ofType<AppEvent.User.Account.ChooseMembershipCompany>(),
            appType.isUniversalS,
            companiesS
    )

    // The central account model. Its active and selected remote accounts, contracts and clear or
    // refresh requests feed most of the models built after it. It needs tokenS and the logout
    // stream from auth, so it must come after authAppModel.
    val (account, accountCommandS) = accountsAppModel(
            dataRepo,
            eventS,
            tokenS,
            auth.logoutS,
            companies.allCompaniesS,
            appType.isUniversalS,
            apiUpdateAccount,
            apiUpdateAccountPhoto,
            apiSelectRemoteAccount,
            apiDiscoverRemoteAccount,
            userAccountS,
            remoteAccountsDetailsS,
            remoteAccountContractsS,
            contractChargesS,
            scheduler
    )

    // Closes the loop opened by currentUserS: every user account value from the account model is
    // pushed into the relay that auth already subscribes to.
    account.userAccountS.subscribeForever(currentUserS)

    // Its featureSettingsS is read by perfect score and clubs, and its notificationsSettingsS is
    // read by class reminders, so it must be built before those models.
    val (settings, settingsCommandS) = settingsAppModel(
            dataRepo,
            eventS,
            tokenS,
            auth.logoutS,
            apiUpdateAccountNotificationsSettings,
            apiGetAccountPrivacySettings,
            apiUpdateAccountPrivacySettings,
            featureSettingsS,
            accountNotificationsSettingsS,
            classReminderDialogSettingsS,
            dbSaveClassReminderSettingsS,
            scheduler
    )

    // The selected company is derived from the active remote accounts. distinctUntilChanged stops
    // a re-emitted list with the same company from triggering reloads in the models keyed on the
    // company id (perfect score, clubs, trainers, products, notifications, classes and booked
    // personal training).
    val selectedCompanyIdS =
            account.activeRemoteAccountsS
                    .mapToSelectedCompanyId()
                    .distinctUntilChanged()
                    .shareStatesForever()

    // Only one output is destructured, the command stream. oldRegistrationId carries over the
    // device registration from an earlier session, and NewDeviceToken events supply new push
    // tokens.
    val (deviceRegistrationCommandS) = deviceRegistrationAppModel(
            tokenS,
            auth.logoutS,
            oldRegistrationId,
            eventS.ofType<AppEvent.System.NewDeviceToken>(),
            apiRegisterDevice,
            apiUpdateDeviceRegistration,
            apiUnregisterDevice,
            scheduler
    )

    // oldSelectedActivityTypes restores the activity type filter. Logout is passed in so the model
    // can react to the session ending.
    val (activities, activitiesCommandS) = activitiesAppModel(
            dataRepo,
            eventS,
            apiDeleteActivity,
            timelineActivitiesWithStatsS,
            timelineActivityWithStatsS,
            auth.logoutS,
            oldSelectedActivityTypes,
            tokenS,
            scheduler
    )

    // Gets both the tracking services list and a per-service configuration query. Its connect and
    // disconnect in-progress streams later block the screen through navigation.
    val (integrations, integrationsCommandS) = integrationsAppModel(
            dataRepo,
            eventS,
            tokenS,
            trackingServicesS,
            trackingServiceConfigurationS,
            apiRequestToken,
            apiConnectOauth1Integration,
            apiConnectOauth2Integration,
            apiDisconnectTrackingService,
            apiUpdateActivityConfiguration,
            scheduler
    )

    // Receives tracking services with their configurations next to the goal, and its
    // goalInProgressS is passed to navigation.
    val (goal, goalCommandS) = goalAppModel(
            dataRepo,
            eventS,
            tokenS,
            goalS,
            trackingServicesWithConfigurationsS,
            apiCreateGoal,
            apiEndGoal,
            scheduler
    )

    // The DESTROY lifecycle of the check-in QR code screen is mapped to Unit and passed as a plain
    // signal. This is the only model that gets the 300 ms currentTimeS. Both an API QR code call
    // and the local emergency QR generator are provided.
    val (checkIn, checkInCommandS) = checkInAppModel(
            eventS.ofType<AppEvent.User.CheckIn>(),
            eventS.ofLifecycle(Screen.CHECK_IN_QR_CODE, LifecycleCallbackType.DESTROY).map { },
            tokenS,
            currentTimeS,
            account.activeRemoteAccountsS,
            apiGenerateQrCode,
            utilsGenerateEmergencyQrCode,
            scheduler
    )

    // Receives only the system InAppUpdate events.
    val (inAppUpdate, inAppUpdateCommandS) = inAppUpdateAppModel(
            eventS.ofType<AppEvent.System.InAppUpdate>()
    )

    // Keyed on the selected remote account, with referral details read from the database stream.
    val (referrals, referralsCommandS) = referralsAppModel(
            dataRepo,
            eventS,
            tokenS,
            account.selectedRemoteAccountS,
            referralsDetailsS,
            apiGenerateReferral,
            scheduler
    )

    // Driven by the ten-minute clock together with the selected company and remote account.
    // Feature settings come from the settings model rather than the raw database stream.
    val (perfectScore, perfectScoreCommandS) = perfectScoreAppModel(
            eventS,
            selectedCompanyIdS,
            currentTimeTenMinutesS,
            tokenS,
            dataRepo,
            appType.isUniversalS,
            settings.featureSettingsS,
            account.selectedRemoteAccountS,
            perfectScoreS,
            perfectScoreLevelsS,
            perfectScoreSettingsS,
            dbSavePerfectScoreSettings,
            apiGeneratePerfectScoreToSLink,
            scheduler
    )

    // Gets the ten-minute instant as its current time and the quarter-hour tick reduced to Unit.
    // oldSelectedClubsFilter restores the clubs filter type. Its currentFullListS,
    // selectedClubDetailsS, homeClubDetailsS and peopleInClubsS feed the choose-club, data,
    // selected-club-list, booked personal training and home club code below.
    val (club, clubsCommandS) = clubsAppModel(
            eventS,
            dataRepo,
            tokenS,
            selectedCompanyIdS,
            account.selectedRemoteAccountS,
            currentTimeTenMinutesS,
            currentTimeQuarterS.map { },
            settings.featureSettingsS,
            auth.logoutS,
            companies.visibleCompaniesS,
            clubsS,
            visibleClubsS,
            clubDetailsS,
            favouriteClubS,
            apiAddClubToFavourites,
            apiRemoveClubFromFavourites,
            oldSelectedClubsFilter,
            scheduler
    )

    // Keeps two independent club choices, one for shopping and one for personal training. Each
    // starts from its restored id, or from null when nothing was stored.
    val (chooseClubModel, chooseClubCommandS) = chooseClubAppModel(
            eventS,
            account.activeRemoteAccountsS,
            club.currentFullListS,
            oldSelectedClubIdForProducts,
            oldSelectedClubIdForTrainers
    )

    // Narrowed to User events, and keyed on the club chosen for personal training. Its
    // trainersInCompanyS later feeds the booked personal training model.
    val (trainers, trainersCommandS) = trainersAppModel(
            dataRepo,
            eventS.ofType<AppEvent.User>(),
            tokenS,
            selectedCompanyIdS,
            chooseClubModel.selectedClubForPersonalTrainingS,
            account.selectedRemoteAccountS,
            trainerS,
            favouriteTrainersS,
            trainersInClubS,
            trainerInCompanyS,
            trainersSkillsInCompanyS,
            apiAddTrainerToFavourites,
            apiRemoveTrainerFromFavourites,
            scheduler
    )

    // Refreshes on the ten-minute clock for the shopping club and the user's contracts. Its
    // catalogS is the input for discounted prices.
    val (products, productsCommandS) = productsAppModel(
            dataRepo,
            eventS,
            tokenS,
            currentTimeTenMinutesS,
            account.activeRemoteAccountsS,
            selectedCompanyIdS,
            chooseClubModel.selectedClubForShoppingS,
            boughtProductsS,
            availableProductsInClubS,
            productCategoriesS,
            productPaymentPlansS,
            account.contractsS,
            paymentPlanIdsS
    )

    // Pending orders are both read and written through the injected database functions, and
    // payment status is polled through apiGetPaymentStatus.
    val (buyProducts, buyProductsCommandS) = buyProductsAppModel(
            eventS,
            tokenS,
            currentTimeTenMinutesS,
            account.activeRemoteAccountsS,
            chooseClubModel.selectedClubForShoppingS,
            apiGeneratePaymentLink,
            apiGetPaymentStatus,
            pendingOrdersS,
            dbPendingOrdersS,
            dbSavePendingOrders,
            dbClearPendingOrders,
            dbDeletePendingOrder,
            scheduler
    )

    // Built after productsAppModel because it asks for discounted prices of the products in
    // products.catalogS for the shopping club.
    val (discountedPrices, discountedPricesCommandS) = discountedPricesAppModel(
            eventS,
            tokenS,
            chooseClubModel.selectedClubForShoppingS,
            products.catalogS,
            apiGetDiscountedProductPrice,
            scheduler
    )

    // Marking one notification or all of them as read goes straight to the database functions.
    val (notifications, notificationsCommandS) = notificationsAppModel(
            dataRepo,
            eventS,
            tokenS,
            selectedCompanyIdS,
            account.selectedRemoteAccountS,
            pushNotificationsS,
            pushNotificationS,
            dbMarkNotificationAsRead,
            dbMarkAllNotificationsAsRead
    )

    // facebookDisabledDialogShown is the restored flag. It is not destructured; only its commandS
    // is merged below.
    val facebookDisabledDialog = facebookDisabledDialogAppModel(
            eventS,
            facebookDisabledDialogShown
    )

    // A FirebasePush without a message becomes an empty optional and is dropped by filterNotNull.
    // Every remaining message is wrapped in Notify and merged directly into the command stream.
    val firebasePushNotifyS = eventS.ofType<AppEvent.System.FirebasePush>()
            .map { it.message.optional }
            .filterNotNull()
            .map { Notify(it) }

    // The app-start call is made once, with the first token. Its Failure results feed the refresh
    // error dialog.
    val newUserStartedResultS = sendNewUserStarted(tokenS, apiSendNewUserStarted).shareEventsForever()

    // Not destructured; only its commands stream is merged into the app command.
    val fetchClassesParticipantsModel = fetchClassesParticipantsAppModel(
            dataRepo,
            tokenS,
            account.selectedRemoteAccountS,
            eventS
    )

    // Narrowed to Classes events. Its refreshClassesS tells the data model when to reload classes,
    // and isBusyS is passed to navigation.
    val (favouriteClasses, favouriteClassesCommandS) = favouriteClassesAppModel(
            eventS.ofType<AppEvent.User.Classes>(),
            tokenS,
            favouriteClassesS,
            apiAddClassTypeToFavourites,
            apiRemoveClassTypeFromFavourites
    )

    // Refreshes data from refreshC, the account's clear requests and the ten-minute clock. The
    // company ids come from selectedClubsCompaniesIdsS over the classes filter relay, which has no
    // value until classModel, built further down, is connected to it. Its loginInProgressS and
    // refreshDataResultS go to navigation, and its Failure results go to the error dialog.
    val (dataOutput, dataCommandS) = dataAppModel(
            dataRepo,
            refreshC,
            account.clearUserDataRequestS,
            account.clearMembershipDataRequestS,
            tokenS,
            dbClearUserData,
            dbClearMembershipData,
            dbClearDeletedData,
            dbClearOutdatedEntities,
            account.activeRemoteAccountsS,
            currentTimeTenMinutesS,
            club.selectedClubDetailsS,
            favouriteClasses.refreshClassesS,
            selectedClubsCompaniesIdsS(classesCurrentFilterS, clubS),
            scheduler
    )

    // Its Failure results from refreshing user data are merged into refreshErrorDialogS.
    val refreshUser = refreshUserDataAppModel(
            eventS,
            tokenS,
            apiRefreshUserData,
            scheduler
    )

    // Combines the account change, explicit club id list selection, opening a club's details, the
    // clubs list, the restored ids, logout and remote account selection into one club id list.
    // distinctUntilChanged stops identical lists from reaching classes or the command stream.
    val selectedClubIdListS =
            composeSelectedClubIdListS(
                    account.activeRemoteAccountsS,
                    eventS.ofType<AppEvent.User.SelectClubIdList>(),
                    eventS.ofType<AppEvent.User.Clubs.ChooseClubDetails>(),
                    club.currentFullListS,
                    oldSelectedClubsIds,
                    auth.logoutS,
                    eventS.ofType<AppEvent.User.Account.SelectRemoteAccount>()
            )
                    .subscribeOn(scheduler)
                    .distinctUntilChanged()

    // The largest consumer of the shared streams: the current module, the selected club ids, the
    // ten-minute clock, the company and account, and the class queries. Its currentFilterS closes
    // the classesCurrentFilterS loop, bookingsS drives class reminders, and failureS and
    // bookingInProgressS go to the dialog and navigation.
    val (classModel, classesCommandS) = classesAppModel(
            eventS,
            dataRepo,
            currentModule,
            tokenS,
            selectedClubIdListS,
            currentTimeTenMinutesS,
            selectedCompanyIdS,
            account.selectedRemoteAccountS,
            classesDetailsS,
            classDetailsS,
            upcomingClassesDetailsS,
            classParticipantsS,
            unratedClassesVisitsS,
            classBookingsS,
            daysWithClassesS,
            daysWithBookedClassesS,
            apiRateClasses,
            apiDismissRating,
            apiGenerateStreamingLink,
            scheduler
    )

    // Works on the contract and charge selected in the account model. Payment links and statuses
    // use the same API functions as buying products.
    val (contractPayments, contractPaymentsCommandS) = contractPaymentsAppModel(
            eventS,
            tokenS,
            account.activeRemoteAccountsS,
            account.selectedContractIdS,
            account.contractChargeS,
            currentTimeTenMinutesS,
            apiGeneratePaymentLink,
            apiGetPaymentStatus,
            scheduler
    )

    // From here on every class filter reaches the BehaviorRelay. The relay keeps the latest
    // filter, so the data model's company id stream gets the current filter even if it subscribes
    // later.
    classModel.currentFilterS.subscribeForever(classesCurrentFilterS)

    // Loads the online join URL only when a LoadOnlineJoinUrl event arrives.
    val onlineJoinModel = onlineJoinAppModel(
            eventS.ofType<AppEvent.System.LoadOnlineJoinUrl>(),
            apiOnlineJoinUrl,
            scheduler
    )

    // Combines all companies, all remote accounts and the universal flag with club details. Its
    // isSelectedCompanyActive and isSelectedCompanyVisibleInUniversal drive navigation.
    val (companyAvailable, companyAvailableCommandS) = companyAvailableAppModel(
            companies.allCompaniesS,
            account.allRemoteAccountsS,
            appType.isUniversalS,
            clubDetailsS,
            scheduler
    )

    // Joins the home club details with people-in-club counts and re-evaluates on the minute tick.
    val homeClub = homeClubAppModel(
            club.homeClubDetailsS,
            club.peopleInClubsS,
            minuteTickS
    )

    // Uses the current bookings, the notification settings and the class query, and asks whether
    // the exact alarm permission is granted. Its failures join the refresh error dialog.
    val (classReminders, classRemindersCommandS) = classRemindersAppModel(
            eventS,
            classModel.bookingsS,
            settings.notificationsSettingsS,
            classesDetailsS,
            utilsIsSetExactAlarmPermissionGranted,
            scheduler
    )

    // Its isBusyS is passed to navigation, which can then block the screen while a facility
    // booking link is being generated.
    val (facilityBooking, facilityBookingCommandS) = facilityBookingAppModel(
            eventS,
            tokenS,
            apiGenerateFacilityBookingLink,
            scheduler
    )

    // Built the same way as facility booking, with its own link API, and its isBusyS also goes to
    // navigation.
    val (familyBooking, familyBookingCommandS) = familyBookingAppModel(
            eventS,
            tokenS,
            apiGenerateFamilyBookingLink,
            scheduler
    )

    // Receives the quarter-hour instant itself, not the Unit trigger the clubs model gets, next to
    // the stored dialog settings and their save function.
    val (rateApp, rateAppCommandS) = rateAppAppModel(
            eventS,
            currentTimeQuarterS,
            rateAppDialogSettingsS,
            dbSaveRateAppDialogSettings
    )

    // This model and buyContractAppModel both receive the same Contract events, so each one must
    // ignore the contract event types meant for the other.
    val (contractFreeze, contractFreezeCommandS) = contractFreezeAppModel(
            eventS.ofType<AppEvent.User.Account.Contract>(),
            tokenS,
            account.selectedContractIdS,
            apiContractFreezeLink,
            scheduler
    )

    // Only this model's isBusyS, not contract freeze's, is passed to navigation.
    val (buyContract, buyContractCommandS) = buyContractAppModel(
            eventS.ofType<AppEvent.User.Account.Contract>(),
            tokenS,
            apiGenerateCreateContractLink,
            scheduler
    )

    // Reads favourites settings from the database stream and persists changes through
    // dbSaveFavouriteSettings.
    val (favouritesSettings, favouritesSettingsCommandS) = favouritesSettingsAppModel(
            eventS,
            favouriteSettingsS,
            dbSaveFavouriteSettings
    )

    // Keyed on the club chosen for personal training. Its lastBookingResultS and
    // lastCancellingResultS are inputs to bookedPtAppModel, so it must be built first.
    val (personalTraining, ptCommandS) = personalTrainingsAppModel(
            eventS,
            dataRepo,
            tokenS,
            chooseClubModel.selectedClubForPersonalTrainingS,
            apiGetAllPersonalTrainings,
            personalTrainingTypesS,
            trainersInClubS,
            availableProductsInClubS,
            scheduler
    )

    // Needs the trainers model and the personal training model, so it is one of the last models
    // created.
    val (booked, bookedPtCommandS) = bookedPtAppModel(
            eventS,
            tokenS,
            selectedCompanyIdS,
            account.selectedRemoteAccountS,
            club.currentFullListS,
            trainers.trainersInCompanyS,
            dataRepo,
            personalTrainingBookingsS,
            personalTraining.lastBookingResultS,
            personalTraining.lastCancellingResultS
    )

    // Three sources request a full refresh: a Firebase push flagged shouldSyncData, the debug
    // REFRESH_DATA action and the account model's own request. Each becomes DataType.All on the
    // same relay as the typed user refreshes.
    Observable.mergeArray(
            eventS.ofType<AppEvent.System.FirebasePush>().filter { it.shouldSyncData },
            debugActionS.filter { it == DebugAction.REFRESH_DATA },
            account.refreshAllDataRequestS)
            .map { DataType.All }
            .subscribeForever(refreshC)

    // Shadows the nullable parameter with a non-null value, so a session that stored no units
    // starts with the default Units().
    val oldUnits = oldUnits ?: Units()
    // Starts from the restored units, follows the user's UpdateUnits events and falls back to
    // defaults on logout. distinctUntilChanged drops a logout that leaves the units unchanged, for
    // example when they were already the default.
    val units = eventS.ofType<AppEvent.User.Settings.UpdateUnits>().map { it.units }
            .startWith(oldUnits)
            .mergeWith(auth.logoutS.map { Units() })
            .distinctUntilChanged()
            .shareStatesForever()

    // Collects failures from the app-start call, data refresh, user data refresh, classes and
    // class reminders. The same stream goes into the command stream for the error dialog and is
    // also exposed in the output.
    val refreshErrorDialogS =
            Observable.mergeArray(
                    newUserStartedResultS.ofType<Failure>(),
                    dataOutput.refreshDataResultS.ofType<Failure>(),
                    refreshUser.sendRefreshUserDataResultsS.ofType<Failure>(),
                    classModel.failureS,
                    classReminders.failureS
            )

    // Location is requested only when a resumed screen reports isUsingLocation.
    val locationRequestS =
            eventS
                    .ofLifecycle(LifecycleCallbackType.RESUME)
                    .filter { it.screen.isUsingLocation() }
                    .map { }

    // Any paused screen produces a pause signal, whether or not that screen used location.
    val locationPauseS =
            eventS
                    .ofLifecycle(LifecycleCallbackType.PAUSE)
                    .map { }

    // Only changed permission values pass, so a repeated identical PermissionUpdate does not emit
    // again.
    val locationPermissionsS =
            eventS
                    .ofType<AppEvent.System.PermissionUpdate>()
                    .map { it.change }
                    .distinctUntilChanged()

    // Each ShareText event becomes a Share command carrying its text.
    val shareS = eventS.ofType<AppEvent.User.ShareText>()
            .map { Share(it.text) }

    // True while the auth token holds a value. A token Optional with a null value, for example
    // after logout, maps to false.
    val isAccountLoggedInS = tokenS.map { it.value != null }

    // True only if some active remote account is selected. An empty account list gives false,
    // because any on an empty list is false.
    val isAnyUserLoggedIn = account.activeRemoteAccountsS
            .map { accounts -> accounts.any { it.isSelected } }

    // The arguments are positional and many share the same type, so their order must match the
    // navigation model's parameters. Three slots receive Observable.never(), which emits nothing,
    // so those inputs never add to screenBlockingProgressS.
    val (navigateS, screenBlockingProgressS) = navigationAppModel(
            eventS,
            verifyEmailActionS,
            isAccountLoggedInS,
            isAnyUserLoggedIn,
            account.selectedRemoteAccountChangedS,
            emailConfirmedS,
            dataOutput.loginInProgressS,
            auth.authInProgressS,
            account.updateAccountInProgressS,
            account.refreshRemoteAccountsInProgressS,
            account.selectRemoteAccountInProgressS,
            classModel.bookingInProgressS,
            Observable.never(),
            Observable.never(),
            Observable.never(),
            integrations.connectIntegrationInProgressS,
            integrations.disconnectIntegrationInProgressS,
            goal.goalInProgressS,
            dataOutput.refreshDataResultS,
            auth.logoutS,
            companyAvailable.isSelectedCompanyActive,
            companyAvailable.isSelectedCompanyVisibleInUniversal,
            appType.isUniversalS,
            facilityBooking.isBusyS,
            favouriteClasses.isBusyS,
            familyBooking.isBusyS,
            buyContract.isBusyS,
            scheduler,
            delayAfter
    )

    // This is the single command stream for the app, and every model's commands must be listed
    // here to reach anything. The initial values of selectedClubIdListS and units are skipped, so
    // only changes become commands and the values restored at start are not issued again.
    val command = Observable.mergeArray(
            accountCommandS,
            activitiesCommandS,
            authCommandS,
            bookedPtCommandS,
            buyContractCommandS,
            checkInCommandS,
            chooseClubCommandS,
            classesCommandS,
            fetchClassesParticipantsModel.commands,
            classRemindersCommandS,
            clubsCommandS,
            companyAvailableCommandS,
            companiesCommandS,
            contractFreezeCommandS,
            contractPaymentsCommandS,
            dataCommandS,
            deviceRegistrationCommandS,
            discountedPricesCommandS,
            facebookDisabledDialog.commandS,
            favouriteClassesCommandS,
            favouritesSettingsCommandS,
            facilityBookingCommandS,
            familyBookingCommandS,
            firebasePushNotifyS,
            goalCommandS,
            inAppUpdateCommandS,
            integrationsCommandS,
            notificationsCommandS,
            buyProductsCommandS,
            ptCommandS,
            perfectScoreCommandS,
            productsCommandS,
            rateAppCommandS,
            referralsCommandS,
            settingsCommandS,
            shareS,
            trainersCommandS,
            composeAppCommandS(
                    refreshErrorDialogS,
                    selectedClubIdListS.skip(1),
                    units.skip(1),
                    locationRequestS,
                    locationPauseS,
                    locationPermissionsS,
                    navigateS,
                    scheduler
            )
    )
            .shareEventsForever()

    // Real location updates are merged with fake locations from debug actions. startWithNull lets
    // subscribers read null until the first location arrives.
    val userLocationS = eventS.ofType<AppEvent.System.LocationUpdate>()
            .map { it.location }
            .mergeWith(debugActionS.toFakeUserLocationS())
            .startWithNull()
            .shareStatesForever()

    // The network is treated as available (true) until the first NetworkStatusUpdate event says
    // otherwise.
    val networkStatusS = eventS.ofType<AppEvent.System.NetworkStatusUpdate>()
            .map { it.isAvailable }
            .startWith(true)

    // Only this shared stream is exported; networkStatusS itself is not used anywhere else.
    val networkConnectivityS = networkStatusS.shareStatesForever()

    // Emits Unit when email verification returns the action string of ON_LINE_JOIN, and also
    // whenever auth reports that the account was not found. Both cases lead to the same online
    // join redirect.
    val onlineJoinRedirectS =
            verifyEmailActionS
                    .map { it.data }
                    .filter { it == VerifyEmailGoApiResult.Action.ON_LINE_JOIN.action }
                    .map { }
                    .mergeWith(authAccNotFoundS)
                    .shareEventsForever()

    // AppModelOutput is built from positional arguments, so this order must match its constructor.
    // Several stream arguments share a type and would still compile if they were swapped.
    return AppModelOutput(
            account,
            activities,
            auth,
            appType,
            booked,
            buyContract,
            buyProducts,
            checkIn,
            chooseClubModel,
            classModel,
            classReminders,
            club,
            companies,
            companyAvailable,
            contractFreeze,
            contractPayments,
            discountedPrices,
            favouriteClasses,
            favouritesSettings,
            goal,
            homeClub,
            integrations,
            notifications,
            onlineJoinModel,
            perfectScore,
            personalTraining,
            products,
            rateApp,
            referrals,
            settings,
            trainers,
            command,
            minuteTickS,
            currentTimeTenMinutesS,
            currentTimeQuarterS,
            clockTick,
            refreshErrorDialogS,
            screenBlockingProgressS,
            networkConnectivityS,
            userLocationS,
            currentModule,
            inAppUpdate,
            onlineJoinRedirectS,
            units
    )
}

/**
 * Takes only the first present token, so the API call is made once per appModel, not again after a
 * later login. A success maps to apiSuccessEmpty and any error becomes ApiResult.Failure, so the
 * stream does not terminate with an error. If no token ever arrives, nothing is emitted.
 */
fun sendNewUserStarted(
        tokenS: Observable<Optional<String>>,
        apiStartApplication: (String) -> Single<EmptyResponse>
): Observable<ApiResult<EmptyResponse>> =
        tokenS.filterNotNull()
                .take(1)
                .switchMapSingle { token ->
                    apiStartApplication.invoke(token)
                            .map<ApiResult<EmptyResponse>> { apiSuccessEmpty }
                            .onErrorReturn { ApiResult.Failure(it) }
                }

/**
 * Turns the club ids selected in a classes filter into the distinct company ids of those clubs. A
 * filter whose selectedClubsIds is null is skipped. Clubs whose lookup returns an empty Optional
 * are dropped. For example, clubs 1, 2 and 3 that belong to companies 10, 10 and 20 give [10, 20].
 * distinctUntilChanged stops a filter change that keeps the same companies from emitting again.
 */
fun selectedClubsCompaniesIdsS(
        currentFilterS: Observable<ClassesFilter>,
        dbClubLoad: (Long) -> Observable<Optional<DbClub>>
): Observable<List<Long>> =
        currentFilterS.map { filter -> filter.selectedClubsIds.optional }
                .filterNotNull()
                .mapWithObservable(dbClubLoad)
                .map { list -> list.mapNotNull { it.value } }
                .map { clubs -> clubs.map { it.companyId }.distinct() }
                .shareStatesForever()
                .distinctUntilChanged()

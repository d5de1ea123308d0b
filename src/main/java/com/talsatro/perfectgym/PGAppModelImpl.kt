package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.isUserUnauthorized
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppModelOutput
import com.talsatro.perfectgym.data.ClubsFilterType
import com.talsatro.perfectgym.data.Units
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.util.AlarmUtils
import com.talsatro.perfectgym.util.QrCodeUtils
import com.talsatro.perfectgym.util.put
import com.talsatro.perfectgym.util.subscribeForever
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import org.threeten.bp.Clock
import java.io.IOException

class PGAppModelImpl(
        private val db: PerfectGymDb,
        api: PerfectGymApi,
        dataRepo: DataRepo,
        qrCodeUtils: QrCodeUtils,
        alarmUtils: AlarmUtils,
        execute: (AppCommand) -> Unit,
        oldToken: String?,
        oldRegistrationId: String?,
        oldSelectedClubsFilter: ClubsFilterType?,
        oldSelectedClubsIds: List<Long>?,
        oldSelectedClubIdForProducts: Long?,
        oldSelectedClubIdForTrainers: Long?,
        oldSelectedActivityTypes: List<String>?,
        oldUnits: Units?,
        facebookDisabledDialogShown: Boolean?,
        scheduler: Scheduler,
        delayAfter: Long = 100,
        clock: Clock = Clock.systemDefaultZone()
) : PGAppModel {

    /**
     * BehaviorRelay replays its latest value, so a subscriber that attaches late still receives
     * the current state.
     */
    override val states: Relay<*> = BehaviorRelay.create<Any>()

    /**
     * PublishRelay keeps nothing: an event put here reaches only the subscribers attached at that
     * moment and is otherwise dropped.
     */
    override val events: Relay<AppEvent> = PublishRelay.create<AppEvent>()

    override val output: AppModelOutput

    init {
        // Selectors and transformers are passed by position. Swapping two entries with the same
        // signature still compiles but silently wires the wrong source. Some entries are function
        // references, while the ones called here are passed as ready-made streams.
        output = appModel(
                events,
                dataRepo,

                /* OUTPUT SELECTORS */
                db::otherSettingsS,
                db::accountS,
                db::accountContractsS,
                db::acceptanceS,
                db::achievementsS,
                db::achievementS,
                db::activitiesInClubS,
                db::clubsForCompanyS,
                db::activityS,
                db::agreementS,
                db::appFeatureS,
                db::cardS,
                db::classBookingS,
                db.accountNotificationSettingsS(),
                db::classesBookingsForActivityS,
                db::classS,
                db.classBookingsS(),
                db::classesForActivityS,
                db::classesS,
                db::classesWithTriesLeftS,
                db.classReminderSettingsS(),
                db::clubS,
                db.clubsS(),
                db::companyS,
                db.companiesS(),
                db.contractChargesS(),
                db::cookieS,
                db::dashboardNotificationS,
                db.favouriteClassesS(),
                db.favouriteClubsS(),
                db.favouritesSettingsS(),
                db.featureSettingsS(),
                db.favouriteTrainersS(),
                db.goalWithProgressesS(),
                db::paymentPlanIdsS,
                db.dbPendingOrdersS(),
                db.pendingOrdersS(),
                db.perfectScoreS(),
                db.perfectScoreLevelsS(),
                db.perfectScoreSettingsS(),
                db.personalTrainingBookingsS(),
                db::personalTrainingTypesS,
                db::productCategoriesForCompanyS,
                db.productPaymentPlansS(),
                db::pushNotificationS,
                db.pushNotificationsS(),
                db.rateAppDialogSettingsS(),
                db.referralsDetailsS(),
                db.remoteAccountContractsS(),
                db.remoteAccountsDetailsS(),
                db::timelineActivitiesWithStatsS,
                db::timelineActivityWithStatsS,
                db.trackingServicesS(),
                db::trackingServiceWithConfigurationsS,
                db.trackingServicesWithConfigurationsS(),
                db::trainerS,
                db::trainersInClubS,
                db::trainersInCompanyS,
                db::loadDbTrainersSkillsInCompany,
                db.unratedClassesVisitsS(),
                db::tokenS,
                db.userAccountS(),
                db.visibleClubsS(),

                /* INPUT TRANSFORMERS */
                api::activeIntro,
                api::allClubs,
                api::chargeCard,
                api::changePassword,
                api::contractDetails,
                api::contracts,
                api::login,
                api::allPaymentPlans,
                api::personalTrainingBookings,
                api::errorReporting,
                api::facebookLogin,
                api::googleLogin,
                api::localization,
                api::logs,
                api::onlineJoinUrl,
                api::paymentDetails,
                api::profilePhotoBytes,
                api::push,
                api::changeProfilePhoto,
                api::accountPushNotificationsSettings,
                api::changePushNotificationsSettings,
                api::disablePushNotificationsSettings,
                api::registerReferral,
                api::sendReferrals,
                api::remoteFinish,
                api::remoteStart,
                api::remoteAccount,
                api::remoteAccountContracts,
                api::resetPassword,
                api::savePersonalTrainingBooking,
                api::savePushNotificationSettings,
                api::savePushNotificationsSettings,
                api::trackingServiceConfigurations,
                api::trackingServiceForUserAccountId,
                api::saveUserProfileUpdates,
                api::termsAndConditions,
                api::removeFacebookAccount,
                api::removeGoogleAccount,
                api::tryActivities,
                api::perfectScoreWithGoalProgresses,
                api::validateCode,
                api::visibleClubConfigurations,
                api::visibleClubs,
                api::cardCredits,
                api::rateAppCompletion,
                api::rateAppPrefer,
                api::validateReferralCode,

                /* OTHER INPUT DATA */
                qrCodeUtils::generateQrCode,
                alarmUtils::createAlarm,
                clock,
                oldToken,
                oldRegistrationId,
                oldSelectedClubsFilter,
                oldSelectedClubsIds,
                oldSelectedClubIdForProducts,
                oldSelectedClubIdForTrainers,
                oldSelectedActivityTypes,
                oldUnits,
                facebookDisabledDialogShown,
                scheduler,
                delayAfter
        )
        // Commands may come from any scheduler, but execute always runs on the Android main
        // thread.
        output.commandS
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeForever(execute)
        // Every failure judged unauthorized feeds a Logout back into events, ending the session.
        // Failures are not deduplicated, so several unauthorized failures produce several Logout
        // events.
        output.failureS
                .filter { it.isUserUnauthorized() }
                .map { AppEvent.User.Auth.Logout }
                .subscribeForever(events)
        // This has to come after appModel and the failure wiring exist. PublishRelay drops events
        // that have no subscriber, and an unauthorized failure from this load must still reach the
        // logout mapping.
        events.put(AppEvent.System.LoadOnlineJoinUrl)
    }

    @Throws(IOException::class)
    override fun close() = db.close()

}

/*
 * Builds the app's reactive model by handing database queries, API calls, helper services and
 * restored user settings to appModel, which turns incoming AppEvents into an AppModelOutput.
 * Events come in through the events relay. The output's command stream is sent to the supplied
 * execute callback on the Android main thread. The output's failure stream loops back into events,
 * so an unauthorized failure becomes a logout event. Once this wiring is in place, a single event
 * to load the online join URL is posted. Only the database is kept after construction, so that
 * close can release it.
 */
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

/**
 * Only db is stored as a property; every other parameter is used up in init, either passed
 * straight to appModel or wrapped in a PGAppModel* adapter. The old* values and
 * facebookDisabledDialogShown may be null and are forwarded as they are. delayAfter (default 100)
 * and clock (default system zone) are also forwarded unchanged, so a caller can pass a fixed
 * Clock.
 */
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
     * A BehaviorRelay holds the latest value and replays it to each new subscriber. Through the
     * Relay<*> type, accept takes Nothing, so callers can only read from this reference.
     */
    override val states: Relay<*> = BehaviorRelay.create<Any>()

    /**
     * A PublishRelay keeps no history: an event accepted while nobody is subscribed is dropped.
     * Property initializers run before init, so this relay already exists when init passes it to
     * appModel.
     */
    override val events: Relay<AppEvent> = PublishRelay.create<AppEvent>()

    /**
     * Has no initializer, so Kotlin requires init to assign it exactly once before any use.
     */
    override val output: AppModelOutput

    init {
        // appModel takes its arguments by position, in three groups: output selectors, input
        // transformers, then other input. Order must match its parameter list. A bound reference
        // such as db::clubS passes a function for appModel to call later with its own arguments. A
        // call such as db.clubsS() runs now and passes the stream it returns. Some adapters go in
        // as ::invoke, others as the adapter object itself.
        output = appModel(
                events,
                dataRepo,

                /* OUTPUT SELECTORS */
                db::clearUserData,
                db::clearMembershipData,
                db::clearDeletedData,
                db::clearOutdatedEntities,
                db::clearPendingOrders,
                db::deletePendingOrder,
                db::savePendingOrders,
                db::saveClassReminderDialogSettings,
                db::saveRateAppDialogSettings,
                db::saveFavouritesSettings,
                db::savePerfectScoreSettings,
                db::markNotificationAsRead,
                db::markAllNotificationsAsRead,
                db.accountNotificationSettingsS(),
                db::availableProductsInClubS,
                db::boughtProductsS,
                db.classBookingsS(),
                db::classDetailsS,
                db::classesS,
                db::classParticipantsS,
                db.classReminderSettingsS(),
                db::clubS,
                db.clubsS(),
                db::clubDetailsS,
                db.companiesS(),
                db.contractChargesS(),
                db::daysWithBookedClassesS,
                db::daysWithClassesS,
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
                db::upcomingClassesS,
                db.userAccountS(),
                db.visibleClubsS(),

                /* INPUT TRANSFORMERS */
                api::sendNewUserStarted,
                api::refreshUserData,
                api::updateAccountNotificationsSettings,
                api::getAccountPrivacySettings,
                api::updateAccountPrivacySettings,
                api::updateAccount,
                api::selectRemoteAccount,
                api::updateAccountPhoto,
                api::registerDevice,
                api::updateDeviceRegistration,
                api::unregisterDevice,
                api::resetPassword,
                api::resendEmailConfirmationLink,
                api::register,
                api::login,
                api::onlineJoinUrl,
                api::verifyEmail,
                api::deleteActivity,
                api::requestToken,
                PGAppModelConnectOAuth1Service(api)::invoke,
                PGAppModelConnectOAuth2Service(api)::invoke,
                PGAppModelDisconnectTrackingService(api)::invoke,
                PGAppModelUpdateActivityConfiguration(api)::invoke,
                PGAppModelCreateGoal(api)::invoke,
                PGAppModelEndGoal(api)::invoke,
                PGAppModelGenerateQrCode(api)::invoke,
                PGAppModelGenerateReferral(api)::invoke,
                PGAppModelRateClass(api)::invoke,
                PGAppModelDismissClassRating(api)::invoke,
                PGAppModelDiscoverRemoteAccount(api)::invoke,
                PGAppModelGeneratePaymentLink(api)::invoke,
                PGAppModelGetPaymentStatus(api)::invoke,
                PGAppModelGenerateStreamingLink(api)::invoke,
                PGAppModelGenerateFacilityBookingLink(api)::invoke,
                PGAppModelGenerateContractFreezeLink(api)::invoke,
                PGAppModelAddClubToFavourites(api)::invoke,
                PGAppModelRemoveClubFromFavourites(api)::invoke,
                PGAppModelAddTrainerToFavourites(api)::invoke,
                PGAppModelRemoveTrainerFromFavourites(api)::invoke,
                PGAppModelAddClassesTypeToFavourites(api),
                PGAppModelRemoveClassesTypeFromFavourites(api),
                PGAppModelGenerateFamilyBookingLink(api),
                PGAppModelGenerateCreateContractLink(api),
                PGAppModelGetDiscountedProductPrice(api),
                PGAppModelGetAllPersonalTrainings(api),
                PGAppModelGeneratePerfectScoreToSLink(api),
                PGAppModelRequestAccountDelete(api),

                /* OTHER INPUT DATA */
                PGAppModelGenerateEmergencyQrCode(qrCodeUtils),
                PGAppModelIsSetExactAlarmPermissionGranted(alarmUtils),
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
        // observeOn moves delivery to the main thread, so execute always runs there, whichever
        // thread emitted the command. subscribeForever is used without keeping any handle to
        // dispose.
        output.commandS
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeForever(execute)
        // Only failures for which isUserUnauthorized is true pass the filter; all other failures
        // are ignored here. Each one maps to the same Logout event, so three unauthorized failures
        // produce three logouts. These events go back into events, and appModel handles them like
        // any other input.
        output.failureS
                .filter { it.isUserUnauthorized() }
                .map { AppEvent.User.Auth.Logout }
                .subscribeForever(events)
        // Posted last, after both subscriptions exist, so commands or failures caused by this
        // event already reach execute and the logout path.
        events.put(AppEvent.System.LoadOnlineJoinUrl)
    }

    @Throws(IOException::class)
    override fun close() = db.close()

}

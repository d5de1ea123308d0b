/*
 * Declares the value the screens read from the app model: one output per feature model, plus
 * app-wide streams for commands, clock ticks at several spacings, failures, connectivity,
 * location, the current module and units. It also declares the output types of the auth and
 * classes models. Every field is an Observable, so a screen subscribes only to the streams it
 * shows. Optional wraps values that may be absent, such as the user's location, so the stream can
 * still emit when there is none.
 */
package com.talsatro.perfectgym.data

import android.location.Location
import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.home.appmodels.HomeClubAppOutput
import com.talsatro.perfectgym.onlinejoin.OnlineJoinAppModelOutput
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

/** Everything the screens read from the app model. */
data class AppModelOutput(
        val account: AccountAppOutput,
        val activities: ActivitiesAppOutput,
        val auth: AuthAppOutput,
        val appType: AppTypeAppOutput,
        val bookedPt: BookedPtAppOutput,
        val buyContract: BuyContractAppOutput,
        val buyProducts: BuyProductsAppOutput,
        val checkIn: CheckInAppOutput,
        val chooseClub: ChooseClubAppOutput,
        val classes: ClassesAppOutput,
        val classReminders: ClassRemindersAppOutput,
        val clubs: ClubsAppOutput,
        val companies: CompaniesAppOutput,
        val companyAvailable: CompanyAvailableAppOutput,
        val contractFreeze: ContractFreezeAppOutput,
        val contractPayments: ContractPaymentsAppOutput,
        val discountedPrices: DiscountedPricesAppOutput,
        val favouriteClasses: FavouriteClassesAppOutput,
        val favourites: FavouritesSettingsAppOutput,
        val goal: GoalAppOutput,
        val homeClub: HomeClubAppOutput,
        val integrations: IntegrationsAppOutput,
        val notifications: NotificationsAppOutput,
        val onlineJoin: OnlineJoinAppModelOutput,
        val perfectScore: PerfectScoreAppOutput,
        val personalTrainings: PtAppOutput,
        val products: ProductsAppOutput,
        val rateApp: RateAppAppOutput,
        val referrals: ReferralsAppOutput,
        val settings: SettingsAppOutput,
        val trainers: TrainersAppOutput,
        val commandS: Observable<AppCommand>,
        val currentTimeMinuteS: Observable<Instant>,
        val currentTimeTenMinutesS: Observable<Instant>,
        val currentTimeQuarterS: Observable<Instant>,
        val currentTimeDayS: Observable<Instant>,
        val failureS: Observable<Failure>,
        val screenBlockingProgressS: Observable<Boolean>,
        val networkConnectivityS: Observable<Boolean>,
        val userLocationS: Observable<Optional<Location>>,
        val moduleS: Observable<Module>,
        val inAppUpdate: InAppUpdateAppOutput,
        val onlineJoinRedirectS: Observable<Unit>,
        val unitsS: Observable<Units>
)

/**
 * Sign-in state for the auth screens. authInProgressS and requestingEmail are busy flags, and
 * registerPassword is wrapped in Optional so the stream can also report that no password is held.
 * deleteAccountSuccess and logoutS are Unit streams that carry only the fact that something
 * happened.
 */
data class AuthAppOutput(
        val authInProgressS: Observable<Boolean>,
        val email: Observable<String>,
        val registerPassword: Observable<Optional<String>>,
        val requestingEmail: Observable<Boolean>,
        val emailVerificationError: Observable<String>,
        val deleteAccountSuccess: Observable<Unit>,
        val logoutS: Observable<Unit>
)

/**
 * Output of the classes model. daysWithClassesS and daysWithBookedClassesS are sets of dates, so
 * each day appears once however many classes fall on it. lastBookingResultS and selectedClassS use
 * Optional so the stream can report that there is no result or no class. failureS here is separate
 * from the app-wide failure stream in AppModelOutput.
 */
data class ClassesAppOutput(
        val bookingInProgressS: Observable<Boolean>,
        val bookingsS: Observable<List<DbClassBooking>>,
        val classesToRate: Observable<List<DbClassesVisit>>,
        val currentFilterS: Observable<ClassesFilter>,
        val currentListS: Observable<List<ClassesDetails>>,
        val daysWithClassesS: Observable<Set<LocalDate>>,
        val daysWithBookedClassesS: Observable<Set<LocalDate>>,
        val failureS: Observable<Failure>,
        val isLoadingClassesS: Observable<Boolean>,
        val lastBookingResultS: Observable<Optional<FetchDataResult<ClassBookingInfo>>>,
        val selectedClassS: Observable<Optional<FullClassesDetails>>,
        val participantsOfClass: Observable<List<DbClassesParticipant>>,
        val upcomingClassesS: Observable<List<FullClassesDetails>>
)

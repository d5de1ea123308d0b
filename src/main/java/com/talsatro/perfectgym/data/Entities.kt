/*
 * Declares the plain value types the app keeps in its database and exchanges with the API, along
 * with the enums and filters used to choose and route fetches. DataType names each kind of data a
 * fetch can ask for and maps it to a RefreshType, which filterRefresh tests to decide which
 * refresh events pass. SyncData gathers, as nullable fields, every kind one sync call can return.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.EPOCH
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

// Data kept in the database and carried by the API (Gson reads the API's JSON into these).

object EmptyResponse

/**
 * The defaults are "km" and "kg". Both units are plain strings, so no set of allowed values is
 * enforced here.
 */
data class Units(val distance: String = "km", val weight: String = "kg")

/**
 * These are the choices carried by ChooseClubsFilter and saved by SaveSelectedClubsFilter.
 */
enum class ClubsFilterType { ALL, FAVOURITES, HOME }

/**
 * All stands for every kind at once. Refresh ticks map to it, and the login fetch requests it with
 * no company or remote account.
 */
enum class DataType {
    All, Account, Companies, Clubs, Classes, Bookings, Ratings, Trainers, PersonalTrainings, Products, Contracts,
    Notifications, Referrals, PerfectScore, Activities, Integrations, Goal, Settings;

    /**
     * Only All and Classes get their own RefreshType. Every other kind, such as Trainers or
     * Settings, maps to Other, so a filter for Other reacts to all of them.
     */
    val refreshType: RefreshType
        get() = when (this) {
            All -> RefreshType.All
            Classes -> RefreshType.Classes
            else -> RefreshType.Other
        }
}

/**
 * Each case is an object, so it is also a type that filterRefresh can take as a reified parameter
 * and test with is.
 */
sealed class RefreshType {
    object All : RefreshType()
    object Classes : RefreshType()
    object Other : RefreshType()
}

/**
 * Every field has a default: both dates start at EPOCH, and a null tag or club list leaves that
 * part of the filter unset.
 */
data class ClassesFilter(
        val startDate: Instant = EPOCH,
        val endDate: Instant = EPOCH,
        val tag: DbClassesTag? = null,
        val selectedClubsIds: List<Long>? = null
)

/**
 * Unlike ClassesFilter, from must be given here, while tag and clubIds may be null.
 */
data class DaysFilter(val from: Instant, val tag: DbClassesTag?, val clubIds: List<Long>?)

// Account
data class DbAccount(val id: Long, val firstName: String, val lastName: String, val email: String, val phone: String?, val photoUrl: String?)
/**
 * The first account with isSelected true is the one the data model treats as selected. companyId
 * ties the account to a company for fetch requests.
 */
data class RemoteAccountDetails(val remoteId: Long, val companyId: Long, val companyName: String, val homeClubId: Long?,
                                val isSelected: Boolean, val isActive: Boolean, val isGuest: Boolean)
data class RemoteAccountContract(val id: Long, val remoteId: Long, val name: String, val paymentPlanId: Long?, val startDate: Instant,
                                 val endDate: Instant?, val status: String)
/**
 * amount is a Double paired with a currency string, and each charge keeps its own isPaid flag.
 */
data class DbContractCharge(val id: Long, val contractId: Long, val amount: Double, val currency: String, val dueDate: Instant, val isPaid: Boolean)
data class UpdateAccountResponse(val account: DbAccount)
data class RegisterDeviceResponse(val registrationId: String)
/**
 * Every field is nullable, so a response may carry any mix of token, action and confirmation flag.
 */
data class AuthorizeResponse(val token: String?, val action: String?, val isEmailConfirmed: Boolean?)
data class AccountPrivacySettings(val name: String, val isEnabled: Boolean)
data class DbAccountNotificationsSettings(val classReminders: Boolean, val reminderMinutesBefore: Int, val pushNotifications: Boolean, val newsletter: Boolean)
data class DbFeatureSetting(val companyId: Long, val name: String, val isEnabled: Boolean)
data class DbClassReminderDialogSettings(val showDialog: Boolean)
data class DbRateAppDialogSettings(val isCompleted: Boolean, val postponedUntil: Instant?)
data class DbFavouritesSettings(val isFavouriteClubsEnabled: Boolean, val isFavouriteTrainersEnabled: Boolean, val isFavouriteClassesEnabled: Boolean)

// Companies and clubs
data class DbCompany(val id: Long, val name: String, val isActive: Boolean, val isVisibleInUniversal: Boolean)
/**
 * companyId links a club to its company. The data model uses it to fetch that company's clubs when
 * the club's details are shown.
 */
data class DbClub(val id: Long, val companyId: Long, val name: String, val address: String, val latitude: Double, val longitude: Double, val isVisible: Boolean)
data class DbOpeningHours(val clubId: Long, val dayOfWeek: Int, val openTime: String, val closeTime: String)
/**
 * peopleInClub is a single count here, while SyncData carries the counts as a map keyed by Long.
 */
data class ClubDetails(val club: DbClub, val openingHours: List<DbOpeningHours>, val peopleInClub: Int)
data class DbFavouriteClub(val clubId: Long)
data class DbFavouriteTrainer(val trainerId: Long)
data class DbFavouriteClassType(val classTypeId: Long)

// Classes
data class DbClassesTag(val id: Long, val name: String)
/**
 * Carries the club and trainer names beside their ids, while ClassesDetails keeps a name only for
 * the trainer. trainerId, trainerName, tag and bookingId may be null.
 */
data class FullClassesDetails(val id: Long, val name: String, val classTypeId: Long, val clubId: Long, val clubName: String,
                              val trainerId: Long?, val trainerName: String?, val startDate: Instant, val endDate: Instant,
                              val tag: DbClassesTag?, val description: String, val attendeesCount: Int, val attendeesLimit: Int,
                              val bookingId: Long?, val isStreaming: Boolean)
/**
 * This list form adds isFavourite, which FullClassesDetails lacks. It drops the club name, the
 * description and the streaming flag.
 */
data class ClassesDetails(val id: Long, val name: String, val classTypeId: Long, val clubId: Long, val trainerId: Long?,
                          val trainerName: String?, val startDate: Instant, val endDate: Instant, val tag: DbClassesTag?,
                          val isFavourite: Boolean, val bookingId: Long?, val attendeesCount: Int, val attendeesLimit: Int)
data class DbClassBooking(val id: Long, val classesId: Long, val name: String, val clubId: Long, val startDate: Instant, val endDate: Instant)
/**
 * bookingId may be null, and signedUp is kept as a separate flag.
 */
data class ClassBookingInfo(val classesId: Long, val bookingId: Long?, val signedUp: Boolean)
data class DbClassesParticipant(val classesId: Long, val firstName: String?, val photoUrl: String?, val instagramUrl: String?)
data class DbClassesVisit(val id: Long, val classesId: Long, val name: String, val date: Instant, val rating: Int?)
data class StreamingLink(val url: String)

// Trainers and personal training
data class Trainer(val id: Long, val companyId: Long, val firstName: String, val lastName: String, val photoUrl: String?,
                   val clubIds: List<Long>, val skillIds: List<Long>, val description: String)
data class DbTrainerSkill(val id: Long, val companyId: Long, val name: String)
/**
 * productId is nullable, so a training type need not be tied to a product.
 */
data class DbPersonalTrainingType(val id: Long, val clubId: Long, val name: String, val durationMinutes: Int, val productId: Long?)
data class PersonalTraining(val id: Long, val clubId: Long, val trainerId: Long, val typeId: Long, val startDate: Instant, val endDate: Instant)
data class DbPersonalTrainingBooking(val id: Long, val trainingId: Long, val trainerId: Long, val clubId: Long, val typeName: String,
                                     val startDate: Instant, val endDate: Instant)
/**
 * trainer and club are whole objects here and may be null, unlike the plain ids in
 * DbPersonalTrainingBooking.
 */
data class BookedPersonalTraining(val bookingId: Long, val typeName: String, val startDate: Instant, val endDate: Instant,
                                  val trainer: Trainer?, val club: DbClub?)

// Products and payments
data class AvailableProduct(val id: Long, val clubId: Long, val categoryId: Long, val name: String, val price: Double, val currency: String)
data class BoughtProduct(val id: Long, val productId: Long, val name: String, val price: Double, val boughtAt: Instant)
data class DbProductCategory(val id: Long, val companyId: Long, val name: String)
data class ProductPaymentPlan(val id: Long, val clubId: Long, val name: String, val price: Double, val months: Int)
data class DiscountedProductPrice(val productId: Long, val price: Double)
/**
 * productId and chargeId are both nullable. orderId is a String, as are
 * GeneratePaymentLinkResponse.orderId and PaymentStatus.orderId.
 */
data class DbPendingOrder(val orderId: String, val productId: Long?, val chargeId: Long?, val createdAt: Instant)
data class PendingOrder(val order: DbPendingOrder, val product: AvailableProduct?)
data class GeneratePaymentLinkResponse(val url: String, val orderId: String)
data class PaymentStatus(val orderId: String, val status: String) {
    // The match is exact and case-sensitive: only the status "Pending" counts as unfinished, so
    // "Paid", "Failed" or "pending" all count as finished.
    val isFinished get() = status != "Pending"
}
data class ContractFreezeLink(val url: String)
data class CreateContractLink(val url: String)
data class FacilityBookingLink(val url: String)
data class FamilyBookingLink(val url: String)

// Profile
data class DbPushNotification(val id: Long, val remoteId: Long, val title: String, val message: String, val date: Instant, val isRead: Boolean)
data class ReferralsDetails(val remoteId: Long, val invitedCount: Int, val prize: String)
data class GenerateReferralResponse(val url: String)
/**
 * levelId may be null. Levels are separate records, each with its own minScore.
 */
data class DbPerfectScore(val remoteId: Long, val score: Int, val levelId: Long?)
data class DbPerfectScoreLevel(val id: Long, val name: String, val minScore: Int)
data class DbPerfectScoreSettings(val isVisible: Boolean)
data class PerfectScoreToSLink(val url: String)
data class TimelineActivityWithStats(val id: Long, val type: String, val name: String, val date: Instant, val durationMinutes: Int, val calories: Int)
/**
 * type and authType are free strings here. TrackingServiceWithConfigurations pairs a service with
 * its configurations.
 */
data class TrackingService(val id: Long, val name: String, val type: String, val authType: String, val isConnected: Boolean)
data class DbActivityConfiguration(val id: Long, val serviceId: Long, val activityType: String, val isEnabled: Boolean)
data class TrackingServiceWithConfigurations(val service: TrackingService, val configurations: List<DbActivityConfiguration>)
data class RequestTokenResponse(val authorizationUrl: String, val requestToken: String)
data class ConnectIntegrationResponse(val serviceId: Long, val isConnected: Boolean)
data class DbGoal(val id: Long, val type: String, val target: Double, val startDate: Instant, val endDate: Instant, val isActive: Boolean)
/**
 * A progress entry is dated with a LocalDate, while the goal's own bounds are Instants.
 */
data class DbGoalProgress(val goalId: Long, val date: LocalDate, val value: Double)
data class GoalWithProgresses(val goal: DbGoal, val progresses: List<DbGoalProgress>)
data class CreateGoalParam(val type: String, val target: Double, val endDate: Instant, val trackingServiceId: Long?)
data class CreateGoalResponse(val goalId: Long)
data class EndGoalResponse(val goalId: Long)
/**
 * The code comes with the Instant at which it expires.
 */
data class GenerateQrCodeResponse(val code: String, val expiresAt: Instant)

/**
 * What the API's sync call returns for one DataType: each list that is not null replaces what the database
 * holds of that kind (for the member, and for the company or remote account the call named).
 */
data class SyncData(
        val account: DbAccount? = null,
        val remoteAccounts: List<RemoteAccountDetails>? = null,
        val contracts: List<RemoteAccountContract>? = null,
        val contractCharges: List<DbContractCharge>? = null,
        val companies: List<DbCompany>? = null,
        val clubs: List<DbClub>? = null,
        val openingHours: List<DbOpeningHours>? = null,
        val peopleInClubs: Map<Long, Int>? = null,
        val featureSettings: List<DbFeatureSetting>? = null,
        val notificationsSettings: DbAccountNotificationsSettings? = null,
        val favouriteClubs: List<DbFavouriteClub>? = null,
        val favouriteTrainers: List<DbFavouriteTrainer>? = null,
        val favouriteClassTypes: List<DbFavouriteClassType>? = null,
        val classes: List<FullClassesDetails>? = null,
        val classBookings: List<DbClassBooking>? = null,
        val unratedVisits: List<DbClassesVisit>? = null,
        val trainers: List<Trainer>? = null,
        val trainerSkills: List<DbTrainerSkill>? = null,
        val personalTrainingTypes: List<DbPersonalTrainingType>? = null,
        val personalTrainingBookings: List<DbPersonalTrainingBooking>? = null,
        val products: List<AvailableProduct>? = null,
        val boughtProducts: List<BoughtProduct>? = null,
        val productCategories: List<DbProductCategory>? = null,
        val paymentPlans: List<ProductPaymentPlan>? = null,
        val pushNotifications: List<DbPushNotification>? = null,
        val referrals: ReferralsDetails? = null,
        val perfectScore: DbPerfectScore? = null,
        val perfectScoreLevels: List<DbPerfectScoreLevel>? = null,
        val activities: List<TimelineActivityWithStats>? = null,
        val trackingServices: List<TrackingServiceWithConfigurations>? = null,
        val goal: GoalWithProgresses? = null
)

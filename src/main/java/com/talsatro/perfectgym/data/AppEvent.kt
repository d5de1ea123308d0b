/*
 * Defines every event the app models react to as one sealed hierarchy, so a single
 * Observable<AppEvent> can carry them all and each model narrows it with ofType, ofLifecycle,
 * ofSelectedClasses or filterRefresh. Nesting groups related cases, and taking a parent sealed
 * class with ofType also takes each case nested under it. The file ends with form checks for the
 * sign-in events. Each check returns the first problem it finds, in a fixed order, or null, before
 * a request is made.
 */
package com.talsatro.perfectgym.data

import android.location.Location
import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.entitiesendpoint.requests.ApiDiscoverRemoteAccountsParams
import com.talsatro.perfectgym.entitiesendpoint.requests.UpdateAccountParams
import com.talsatro.perfectgym.util.DebugAction
import com.talsatro.perfectgym.util.LifecycleCallbackType
import com.talsatro.perfectgym.util.PermissionChange
import com.talsatro.perfectgym.util.Photo
import com.talsatro.perfectgym.util.PhotoSource
import io.reactivex.Observable
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.LocalDate

/** Everything that happens to the app: what the member does (User) and what the device or system reports (System). */
sealed class AppEvent {
    /**
     * Being sealed, User and its groups can be matched exhaustively with when. A case with no data
     * is an object, so all its uses are one value and compare equal.
     */
    sealed class User : AppEvent() {
        /**
         * Auth cases carry the text as typed. Login, Register and ResetPassword are checked by the
         * paramsErrorOrNull properties at the end of this file.
         */
        sealed class Auth : User() {
            data class EmailProvided(val email: String) : Auth()
            data class Login(val email: String, val password: String) : Auth()
            data class Register(val firstName: String, val lastName: String, val email: String, val password: String) : Auth()
            data class ResetPassword(val email: String) : Auth()
            data class JoinOnline(val url: String) : Auth()
            object ResendConfirmationLink : Auth()
            object RequestAccountDelete : Auth()
            object Logout : Auth()
        }

        /**
         * Refresh is routed by its type's refreshType through filterRefresh, so a
         * Refresh(DataType.All) reaches every refresh filter.
         */
        data class Refresh(val type: DataType) : User()
        data class ChooseModule(val module: Module) : User()
        data class ChooseScreen(val screen: Screen) : User()
        data class SelectClubIdList(val clubIds: List<Long>) : User()
        data class ShareText(val text: String) : User()
        object CheckIn : User()

        sealed class Account : User() {
            data class ChooseMembershipCompany(val companyId: Long) : Account()
            data class SelectRemoteAccount(val remoteId: Long) : Account()
            data class DiscoverRemoteAccount(val params: ApiDiscoverRemoteAccountsParams) : Account()
            data class UpdateAccount(val params: UpdateAccountParams) : Account()
            data class ChoosePhoto(val source: PhotoSource) : Account()
            data class SelectContract(val contractId: Long) : Account()
            data class PayCharge(val chargeId: Long) : Account()

            /**
             * Contract is nested in Account, so ofType<AppEvent.User.Account>() also yields Freeze
             * and Buy.
             */
            sealed class Contract : Account() {
                object Freeze : Contract()
                data class Buy(val clubId: Long, val paymentPlanId: Long) : Contract()
            }
        }

        sealed class Settings : User() {
            data class UpdateUnits(val units: Units) : Settings()
            object UpdateClassReminderDialogSettings : Settings()
            data class UpdateNotificationsSettings(val settings: DbAccountNotificationsSettings) : Settings()
            object LoadPrivacySettings : Settings()
            data class UpdatePrivacySettings(val settings: AccountPrivacySettings) : Settings()
            data class UpdateFavouritesSettings(val settings: DbFavouritesSettings) : Settings()
            data class UpdatePerfectScoreSettings(val settings: DbPerfectScoreSettings) : Settings()
        }

        /**
         * Clubs.AddToFavourites and Trainers.AddToFavourites are different types despite the
         * shared name, so a filter must name the enclosing group to get the right one.
         */
        sealed class Clubs : User() {
            data class ChooseClubDetails(val clubId: Long) : Clubs()
            data class AddToFavourites(val clubId: Long) : Clubs()
            data class RemoveFromFavourites(val clubId: Long) : Clubs()
            data class ChooseClubsFilter(val type: ClubsFilterType) : Clubs()
            data class ChooseClubForShopping(val clubId: Long) : Clubs()
            data class ChooseClubForPersonalTraining(val clubId: Long) : Clubs()
        }

        sealed class Trainers : User() {
            data class ChooseTrainer(val trainerId: Long) : Trainers()
            data class AddToFavourites(val trainerId: Long) : Trainers()
            data class RemoveFromFavourites(val trainerId: Long) : Trainers()
        }

        /**
         * PersonalTrainings.ChooseTrainer is a different type from Trainers.ChooseTrainer, so
         * ofType of one never matches the other.
         */
        sealed class PersonalTrainings : User() {
            data class ChooseTrainer(val trainerId: Long) : PersonalTrainings()
            data class Book(val trainingId: Long) : PersonalTrainings()
            data class Cancel(val bookingId: Long) : PersonalTrainings()
        }

        sealed class Classes : User() {
            data class Book(val classesId: Long) : Classes()
            /**
             * Unbook carries both the booking id and the id of the classes it belongs to.
             */
            data class Unbook(val bookingId: Long, val classesId: Long) : Classes()
            data class LoadClassesForDate(val date: LocalDate) : Classes()
            data class ChooseClubClasses(val clubId: Long, val classesTag: DbClassesTag?) : Classes()
            data class ChooseClassesDetails(val classesId: Long) : Classes()
            data class ChooseClassesOfTypeDetails(val classesId: Long) : Classes()
            data class ChooseClassesDetailsForBooking(val classesId: Long) : Classes()
            data class RateClass(val id: Long, val rating: Int) : Classes()
            data class DismissRating(val id: Long) : Classes()
            data class GenerateStreamingLink(val classId: Long) : Classes()
            data class ShowInstagramProfile(val url: String) : Classes()
            data class AddClassTypeToFavourites(val classTypeId: Long) : Classes()
            data class RemoveClassTypeFromFavourites(val classTypeId: Long) : Classes()
        }

        sealed class RateApp : User() {
            object Rate : RateApp()
            object Later : RateApp()
            object Never : RateApp()
        }

        sealed class Activities : User() {
            data class SelectTypes(val types: List<String>) : Activities()
            data class ChooseActivity(val id: Long) : Activities()
            data class Delete(val id: Long) : Activities()
        }

        sealed class Integrations : User() {
            data class ChooseService(val serviceId: Long) : Integrations()
            data class Connect(val serviceId: Long) : Integrations()
            data class Disconnect(val serviceId: Long) : Integrations()
            data class UpdateActivityConfiguration(val configurationId: Long, val isEnabled: Boolean) : Integrations()
        }

        sealed class Goal : User() {
            data class Create(val param: CreateGoalParam) : Goal()
            data class End(val goalId: Long) : Goal()
        }

        sealed class Referrals : User() {
            object Generate : Referrals()
        }

        sealed class PerfectScore : User() {
            object OpenTerms : PerfectScore()
        }

        sealed class Products : User() {
            /**
             * A null categoryId is allowed here, unlike the other ids in these events.
             */
            data class ChooseCategory(val categoryId: Long?) : Products()
            data class Buy(val productId: Long) : Products()
        }

        sealed class Home : User() {
            object BookFacility : Home()
            object BookFamily : Home()
            object CloseFacebookDisabledDialog : Home()
        }

        sealed class Notifications : User() {
            data class Choose(val id: Long) : Notifications()
            data class MarkAsRead(val id: Long) : Notifications()
            object MarkAllAsRead : Notifications()
        }
    }

    sealed class System : AppEvent() {
        data class NewDeviceToken(val token: String) : System()
        /**
         * A push may come with no message, and shouldSyncData is carried separately from it. So a
         * push can ask for a data sync with or without text.
         */
        data class FirebasePush(val message: String?, val shouldSyncData: Boolean) : System()
        object LoadOnlineJoinUrl : System()
        data class PermissionUpdate(val change: PermissionChange) : System()
        data class LocationUpdate(val location: Location) : System()
        data class NetworkStatusUpdate(val isAvailable: Boolean) : System()
        data class InAppUpdate(val isAvailable: Boolean, val isDownloaded: Boolean) : System()
        /**
         * ScreenLifecycle is the case ofLifecycle filters on, by callback type and optionally by
         * screen.
         */
        data class ScreenLifecycle(val screen: Screen, val callbackType: LifecycleCallbackType) : System()
        data class Debug(val action: DebugAction) : System()
        data class PhotoPicked(val photo: Photo) : System()
        /** The service's page sent the member back: OAuth 2 gives [code]; OAuth 1 gives [code] as the token and a [verifier]. */
        data class IntegrationAuthorized(val serviceId: Long, val code: String, val verifier: String?) : System()
    }
}

/**
 * Keeps lifecycle events of the given callback type from every screen and drops all other events.
 */
fun Observable<AppEvent>.ofLifecycle(type: LifecycleCallbackType): Observable<AppEvent.System.ScreenLifecycle> =
        ofType<AppEvent.System.ScreenLifecycle>().filter { it.callbackType == type }

/**
 * Builds on the one-argument form, so an event must match both the callback type and the screen.
 * Screens are compared with equals.
 */
fun Observable<AppEvent>.ofLifecycle(screen: Screen, type: LifecycleCallbackType): Observable<AppEvent.System.ScreenLifecycle> =
        ofLifecycle(type).filter { it.screen == screen }

/** Ids of the classes the member opens the details of. */
fun ofSelectedClasses(eventS: Observable<AppEvent>): Observable<Long> =
        eventS.ofType<AppEvent.User.Classes.ChooseClassesDetails>().map { it.classesId }

/**
 * T is reified so the is check works at run time. For example,
 * filterRefresh<RefreshType.Classes>() passes Refresh(Classes) and Refresh(All) but not
 * Refresh(Trainers), whose refreshType is Other. In turn, filterRefresh<RefreshType.Other>()
 * passes Refresh(Trainers) and Refresh(All) but not Refresh(Classes).
 */
inline fun <reified T : RefreshType> Observable<AppEvent>.filterRefresh(): Observable<AppEvent.User.Refresh> =
        ofType<AppEvent.User.Refresh>().filter { it.type.refreshType is T || it.type.refreshType is RefreshType.All }

private val emailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private fun emailError(email: String) = when {
    email.isBlank() -> "Email is required"
    !emailRegex.matches(email.trim()) -> "Email is not valid"
    else -> null
}

/** What is wrong with the typed fields, or null when the request may go to the API. */
val AppEvent.User.Auth.ResetPassword.paramsErrorOrNull: String? get() = emailError(email)

/**
 * An email error, if any, wins. The password is checked only when the email passes, and isBlank
 * also rejects a password made only of spaces.
 */
val AppEvent.User.Auth.Login.paramsErrorOrNull: String?
    get() = emailError(email) ?: "Password is required".takeIf { password.isBlank() }

/**
 * Checks run in the order first name, last name, email, password, and only the first failure is
 * returned. The length check counts every character: "abc12" (5) fails and "abc123" passes.
 */
val AppEvent.User.Auth.Register.paramsErrorOrNull: String?
    get() = when {
        firstName.isBlank() -> "First name is required"
        lastName.isBlank() -> "Last name is required"
        else -> emailError(email) ?: "Password must have at least 6 characters".takeIf { password.length < 6 }
    }

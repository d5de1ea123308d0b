/*
 * A service locator for the app: every dependency is reached through a function-typed property of
 * DI, so the code holds the provider, not the instance. The lateinit providers have no default and
 * must be assigned before anything reads them. realAppModel, config, translate and
 * provideEventLogger all call them on use. The var providers come with defaults that can be
 * swapped, for example pointing provideAppModel at dummyAppModel. realAppModel pulls the database,
 * API, repository, QR utils, alarm utils, command executor and several data store fields into one
 * PGAppModelImpl, which provideAppModel then hands out.
 */
package com.talsatro.perfectgym

import android.app.Activity
import android.app.Application

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appupdate.AppUpdateProvider
import com.talsatro.perfectgym.classes.Classes
import com.talsatro.perfectgym.classes.classesModelImpl
import com.talsatro.perfectgym.classes.reminder.ReminderManager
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
import com.talsatro.perfectgym.home.appmodels.HomeClubAppOutput
import com.talsatro.perfectgym.onlinejoin.OnlineJoinAppModelOutput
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
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.text.Collator
import java.util.Locale

import org.threeten.bp.ZoneId

/**
 * As a Kotlin object, DI has one instance, and its fields are global mutable state seen by every
 * caller. Reassigning a provider changes what all later calls receive, but objects already handed
 * out stay as they are.
 */
object DI {

    /**
     * Lazy, so touching DI does not build PGAppModelImpl; it is built on the first call to
     * provideAppModel. The default lazy mode is synchronized, so concurrent first calls still get
     * one instance. After that, provideAppModel hands out this same object.
     */
    internal val realAppModel: PGAppModelImpl by lazy {
        // The data store provider is called once, so every store field passed below comes from the
        // same returned value rather than from separate calls.
        val store = providePerfectGymDataStore()
        // Arguments are positional, so their order must match the PGAppModelImpl constructor. Five
        // lateinit providers are read here, and any unset one throws
        // UninitializedPropertyAccessException. Because lazy does not store a value when its
        // initializer throws, the next provideAppModel call runs the whole block again.
        // Schedulers.single() is RxJava's shared single-thread scheduler.
        PGAppModelImpl(providePerfectGymDb(), providePerfectGymApi(), provideDataRepo(), providePerfectGymQrCodeUtils(),
                provideAlarmUtils(), provideAppCommandExecutor(), store.token, store.registrationId,
                store.selectedClubsFilter, store.selectedClubIds, store.selectedClubIdForProducts,
                store.selectedClubIdForTrainers, store.selectedActivityTypes, store.units,
                store.facebookDisabledDialogShown, Schedulers.single())
    }

    // Placeholder model that never emits anything
    val dummyAppModel: PGAppModel = object : PGAppModel {
        // Every slot gets Observable.empty(), which emits no items and completes at once on
        // subscribe. Screens bound to this model therefore see onComplete and no data. Each
        // AppOutput constructor is called positionally, so adding or removing a stream in one of
        // those classes means changing its count of empty() arguments here to match.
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

        // The relay is typed with Nothing, so no value can ever be passed to accept and states can
        // never emit.
        override val states = PublishRelay.create<Nothing>()
        // This is a real relay, so accept works and values go to whoever is subscribed at that
        // moment; the dummy itself never subscribes or reacts to them.
        override val events: PublishRelay<AppEvent> = PublishRelay.create()

        // The dummy holds no subscriptions or resources, so closing has nothing to release, and
        // calling it any number of times is harmless.
        override fun close() {
        }
    }

    /**
     * This is a getter, not a stored value: each read calls provideConfig again, so reassigning
     * that provider takes effect on the next read, and reading before it is assigned throws.
     */
    val config: Config get() = provideConfig()

    /**
     * Resolved on every read, like config, so it always reflects the current provideTranslator and
     * throws if that is not yet assigned.
     */
    val translate: Translator get() = provideTranslator()

    /**
     * Hands out the executor that carries each AppCommand out through the provider for it. This
     * does not go through provideAppModel.
     */
    internal val provideAppCommandExecutor: () -> (AppCommand) -> Unit = { AppCommandExecutor }

    /**
     * The default builds a new FirebasePerformanceInterceptor on each call. Being a var, it can be
     * replaced with a provider that returns something else or reuses one instance.
     */
    var provideApiPerformanceLogger: () -> FirebasePerformanceInterceptor = { FirebasePerformanceInterceptor() }

    /**
     * The default returns the lazy realAppModel, so every call yields the same instance and the
     * first call builds it. Reassigning this var, for example to { dummyAppModel }, changes the
     * model given to later callers only.
     */
    var provideAppModel: () -> PGAppModel = { realAppModel }

    /**
     * Each call builds a new EventLogger for the given activity, reading the database, data store
     * and delay providers at that moment, so those three must already be assigned.
     * FirebaseAnalytics.getInstance returns the analytics object for that context.
     */
    val provideEventLogger: (Activity) -> EventLogger =
            { activity: Activity -> EventLogger(providePerfectGymDb(), FirebaseAnalytics.getInstance(activity), providePerfectGymDataStore(), provideDelayProvider()) }

    /**
     * The default logger accepts a message and a level and drops both, so nothing is logged until
     * this var is replaced.
     */
    var provideLogger: () -> (String, LogLevel) -> Unit = { { _: String, _: LogLevel -> } }

    /**
     * From here to the end of the lateinit block, there is no default: reading any of these before
     * assignment throws UninitializedPropertyAccessException. Each is a function, so the assigned
     * implementation decides whether a call returns a fresh object or a shared one.
     */
    lateinit var provideAlarmUtils: () -> AlarmUtils
    lateinit var provideAlarmSettingsOpener: () -> AlarmSettingsOpener
    lateinit var provideAlertPresenter: () -> AlertPresenter
    lateinit var provideAppEvaluator: () -> AppEvaluator
    /**
     * Other providers may build their results from this Application, so it is typically among the
     * first assigned; nothing in DI itself reads it.
     */
    lateinit var provideApplication: () -> Application
    lateinit var provideBoxNotifier: () -> Notifier
    /**
     * A provider of a callback: calling provideBrowser() gives a function that is then called with
     * a String. The provider can therefore hand out a different callback each time it is called.
     */
    lateinit var provideBrowser: () -> (String) -> Unit
    /**
     * Read by the config getter above on every access, so its result should be cheap to produce or
     * cached by the assigned function.
     */
    lateinit var provideConfig: () -> Config
    lateinit var provideCollator: () -> Collator
    lateinit var provideDataRepo: () -> DataRepo
    /**
     * Read when an EventLogger is built through provideEventLogger, so it must be set before the
     * first logger is made.
     */
    lateinit var provideDelayProvider: () -> DelayProvider
    /**
     * Returns a callback that takes a ShowDialog; DI itself never calls it.
     */
    lateinit var provideDialogPresenter: () -> (ShowDialog) -> Unit
    /**
     * Two levels of function with no arguments: provideEmailOpenClient() gives the action, and
     * invoking that action runs it.
     */
    lateinit var provideEmailOpenClient: () -> () -> Unit
    lateinit var provideFirebaseAnalytics: () -> FirebaseAnalytics
    /**
     * Same two-level shape as the email client: the outer call yields a no-argument action to
     * invoke.
     */
    lateinit var provideFirebaseTokenRequester: () -> () -> Unit
    lateinit var provideIntegrationAuthorizer: () -> (String) -> Unit
    lateinit var provideLocale: () -> Locale
    lateinit var provideLocationRequester: () -> LocationRequester
    lateinit var provideLocationPublisher: () -> LocationPublisher
    /**
     * The returned callback takes a Screen and two Booleans, passed positionally, so every call
     * site must keep that order.
     */
    lateinit var provideNavigator: () -> (Screen, Boolean, Boolean) -> Unit
    lateinit var provideNetworkStatusPublisher: () -> NetworkStatusPublisher
    lateinit var provideNotifier: () -> (String) -> Unit
    /**
     * Read once when realAppModel is first built; reassigning it later does not change the API
     * object already inside that model.
     */
    lateinit var providePerfectGymApi: () -> PerfectGymApi
    /**
     * Read by realAppModel and again on each provideEventLogger call, so those may receive
     * different store objects if this provider does not return a shared one.
     */
    lateinit var providePerfectGymDataStore: () -> PerfectGymDataStore
    /**
     * Like the data store, read both by realAppModel and on each EventLogger build.
     */
    lateinit var providePerfectGymDb: () -> PerfectGymDb
    lateinit var providePerfectGymQrCodeUtils: () -> QrCodeUtils
    lateinit var providePermissionsPublisher: () -> PermissionsPublisher
    /**
     * The returned callback takes a List of Permission, so one call can ask for several at once,
     * and an empty list is a valid argument.
     */
    lateinit var providePermissionsRequester: () -> (List<Permission>) -> Unit
    /**
     * Returns a callback that takes a PhotoSource; results are not returned from the call, since
     * the callback's return type is Unit.
     */
    lateinit var providePhotoRequester: () -> (PhotoSource) -> Unit
    lateinit var providePhotosPublisher: () -> PhotosPublisher
    lateinit var provideReminderManager: () -> ReminderManager
    lateinit var provideSharer: () -> (String) -> Unit
    /**
     * Supplies a ThreeTenBP ZoneId on each call, so the assigned function decides whether the zone
     * is fixed or read afresh.
     */
    lateinit var provideTimeZoneId: () -> ZoneId
    /**
     * Read by the translate getter on every access.
     */
    lateinit var provideTranslator: () -> Translator
    lateinit var provideUserAgentHeader: () -> String
    lateinit var provideInstagramBrowser: () -> (String) -> Unit
    /**
     * Like the other lateinit providers, it must be assigned before first use, or reading it
     * throws.
     */
    lateinit var provideAppUpdateProvider: () -> AppUpdateProvider

    /**
     * Unlike the lambdas above, provideUiModel(::classesModelImpl) is evaluated once, when DI is
     * first initialized, and its result is stored. Its return value must be a () ->
     * PGModel<Classes.State, Classes.Event>, and being a var it can be replaced afterwards.
     */
    var provideClassesModel: () -> PGModel<Classes.State, Classes.Event> = provideUiModel(::classesModelImpl)
}

/*
 * Every write goes through write, which runs a Tx inside one transaction; Tx methods record each
 * kind they touch, and after commit the set goes to the changes relay. Each selector is built by
 * sel over the kinds it reads, so it reruns its query at subscription and after every commit
 * touching one of them, yielding a DbLoadResult. The kind lists below drive the bulk clears, and
 * the clears counter lets DataRepo skip saving a sync that a clear overtook.
 */
package com.talsatro.perfectgym.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jakewharton.rxrelay2.PublishRelay
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.gson
import com.talsatro.perfectgym.util.toLocalDate
import com.talsatro.perfectgym.util.WEEK_DAYS
import io.reactivex.Completable
import io.reactivex.Observable
import org.threeten.bp.Instant
import java.io.Closeable
import kotlin.reflect.KClass

/**
 * Turns one entry of the synced people-in-clubs map into a storable entity, keyed and owned by its
 * club id.
 */
private data class People(val clubId: Long, val count: Int)

/**
 * These names must match what add writes into k and what rows reads back, which both use the
 * class's simple name.
 */
private fun names(vararg kinds: KClass<*>) = kinds.map { it.java.simpleName }
/**
 * Shared catalogue kinds, the only ones clearUserData keeps; account, settings, favourites and all
 * membership data go.
 */
private val CATALOGUE = names(DbCompany::class, DbClub::class, DbOpeningHours::class, People::class, FullClassesDetails::class,
        DbClassesParticipant::class, Trainer::class, DbTrainerSkill::class, DbPersonalTrainingType::class, AvailableProduct::class,
        DbProductCategory::class, ProductPaymentPlan::class, DbPerfectScoreLevel::class)
/**
 * Kinds tied to one membership, deleted by clearMembershipData; everything else, such as account,
 * remote accounts, favourites and settings, stays.
 */
private val MEMBERSHIP = names(DbClassBooking::class, DbClassesVisit::class, RemoteAccountContract::class, DbContractCharge::class,
        DbPersonalTrainingBooking::class, DbPushNotification::class, DbPerfectScore::class, ReferralsDetails::class,
        BoughtProduct::class, DbPendingOrder::class)
/**
 * Kinds whose owner column a holds a company id, pruned by clearDeletedData when that company is
 * no longer stored.
 */
private val OF_COMPANY = names(DbClub::class, Trainer::class, DbTrainerSkill::class, DbProductCategory::class)
/**
 * Kinds whose owner column a holds a club id, pruned the same way against the stored clubs.
 */
private val OF_CLUB = names(DbOpeningHours::class, People::class, FullClassesDetails::class, DbPersonalTrainingType::class,
        AvailableProduct::class, ProductPaymentPlan::class, DbFavouriteClub::class, DbClassBooking::class, DbPersonalTrainingBooking::class)
/**
 * Kinds with a time in t that clearOutdatedEntities prunes; rows whose t is null are never matched
 * by t<?.
 */
private val OUTDATED = names(FullClassesDetails::class, DbClassBooking::class, DbClassesVisit::class, DbPushNotification::class,
        TimelineActivityWithStats::class)

private fun marks(list: List<String>) = list.joinToString(",", "(", ")") { "?" }
/**
 * Bind arguments are strings; an Instant becomes its epoch milliseconds so it compares with t,
 * which add stores the same way.
 */
private fun Array<out Any>.s() = map { (it as? Instant)?.toEpochMilli() ?: it }.map(Any::toString).toTypedArray()

/** Row key, owner id (club, company, class ...) and time of an entity; single rows (account, settings ...) have key 0. */
private fun keys(v: Any): Triple<Any, Long?, Instant?> = when (v) {
    is RemoteAccountDetails -> Triple(v.remoteId, v.companyId, null)
    is RemoteAccountContract -> Triple(v.id, v.remoteId, v.startDate)
    is DbContractCharge -> Triple(v.id, v.contractId, v.dueDate)
    is DbCompany -> Triple(v.id, null, null)
    is DbClub -> Triple(v.id, v.companyId, null)
    is DbOpeningHours -> Triple("${v.clubId}:${v.dayOfWeek}:${v.openTime}", v.clubId, null)
    is People -> Triple(v.clubId, v.clubId, null)
    is DbFeatureSetting -> Triple("${v.companyId}:${v.name}", v.companyId, null)
    is DbFavouriteClub -> Triple(v.clubId, v.clubId, null)
    is DbFavouriteTrainer -> Triple(v.trainerId, null, null)
    is DbFavouriteClassType -> Triple(v.classTypeId, null, null)
    is FullClassesDetails -> Triple(v.id, v.clubId, v.startDate)
    is DbClassBooking -> Triple(v.id, v.clubId, v.startDate)
    is DbClassesVisit -> Triple(v.id, v.classesId, v.date)
    is DbClassesParticipant -> Triple(0, v.classesId, null)
    is Trainer -> Triple(v.id, v.companyId, null)
    is DbTrainerSkill -> Triple(v.id, v.companyId, null)
    is DbPersonalTrainingType -> Triple(v.id, v.clubId, null)
    is DbPersonalTrainingBooking -> Triple(v.id, v.clubId, v.startDate)
    is AvailableProduct -> Triple(v.id, v.clubId, null)
    is BoughtProduct -> Triple(v.id, v.productId, v.boughtAt)
    is DbProductCategory -> Triple(v.id, v.companyId, null)
    is ProductPaymentPlan -> Triple(v.id, v.clubId, null)
    is DbPendingOrder -> Triple(v.orderId, null, v.createdAt)
    is DbPushNotification -> Triple(v.id, v.remoteId, v.date)
    is DbPerfectScoreLevel -> Triple(v.id, null, null)
    is TimelineActivityWithStats -> Triple(v.id, null, v.date)
    is TrackingServiceWithConfigurations -> Triple(v.service.id, null, null)
    else -> Triple(0, null, null)
}

/**
 * The app's SQLite database: one table of entities as JSON (kind = class name, key, owner id a, time t). Writes
 * run in a transaction and then tell every selector over a changed kind to query again.
 */
/** [name] is the database file; null keeps the database in memory. */
class PerfectGymDb(context: Context, name: String? = "perfectgym.db") : SQLiteOpenHelper(context, name, null, 1), Closeable {

    /**
     * Serialized so writes from several threads can emit safely; each value is the set of kind
     * names one committed write touched.
     */
    private val changes = PublishRelay.create<Set<String>>().toSerialized()

    /**
     * The primary key (k, id) makes a second add of the same kind and key replace the row; a and t
     * are nullable for kinds without owner or time.
     */
    override fun onCreate(db: SQLiteDatabase) =
            db.execSQL("CREATE TABLE e(k TEXT NOT NULL, id TEXT NOT NULL, a INTEGER, t INTEGER, j TEXT NOT NULL, PRIMARY KEY(k, id))")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change discards every stored row rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS e")
        onCreate(db)
    }

    /**
     * where must start with " AND". Rows come ordered by time, rows without a time first, then by
     * rowid.
     */
    private inline fun <reified T> rows(where: String = "", vararg args: Any): List<T> =
            readableDatabase.rawQuery("SELECT j FROM e WHERE k=?$where ORDER BY t, rowid", arrayOf(T::class.java.simpleName, *args.s()))
                    .use { c -> List(c.count) { c.moveToNext(); gson.fromJson(c.getString(0), T::class.java) } }

    /**
     * ids are compared as text, so one<DbClub>(5) matches the id "5"; single rows are looked up
     * with 0.
     */
    private inline fun <reified T> one(id: Any): T? = rows<T>(" AND id=?", id).firstOrNull()

    private fun <T> sel(vararg kinds: KClass<*>, query: () -> T?): Observable<DbLoadResult<T>> {
        val names = names(*kinds)
        // startWith runs the query once at subscription; after that it reruns only when a commit
        // touched one of the kinds, on the thread that performed the write.
        return changes.filter { changed -> names.any(changed::contains) }.map { }.startWith(Unit).map<DbLoadResult<T>> {
            try {
                // A null result becomes Empty, but an empty list is still a Success.
                query()?.let { DbLoadResult.Success(it) } ?: DbLoadResult.Empty
            } catch (e: Exception) {
                // Errors become Failure values, so the stream stays alive for the next change.
                DbLoadResult.Failure(e)
            }
        }
    }

    private inline fun <reified T : Any> list(where: String = "", vararg args: Any) = sel(T::class) { rows<T>(where, *args) }
    private inline fun <reified T : Any> byId(id: Any) = sel(T::class) { one<T>(id) }
    /**
     * Single-row kinds are stored under key 0; the default, when given, is returned as Success
     * while nothing is stored.
     */
    private inline fun <reified T : Any> single(default: T? = null) = sel(T::class) { one<T>(0) ?: default }

    private inner class Tx(val changed: MutableSet<String> = mutableSetOf()) {
        fun delete(where: String, vararg args: Any) {
            // The kinds are collected before deleting so that their selectors are told; a delete
            // that matches no rows marks nothing changed.
            writableDatabase.rawQuery("SELECT DISTINCT k FROM e WHERE $where", args.s()).use { c -> while (c.moveToNext()) changed += c.getString(0) }
            writableDatabase.delete("e", where, args.s())
        }

        /**
         * where must start with " AND", as it follows the kind condition.
         */
        inline fun <reified T : Any> del(where: String = "", vararg args: Any) = delete("k=?$where", T::class.java.simpleName, *args)

        /**
         * id overrides the key from keys, which saveParticipants needs because participants all
         * have key 0. Every add marks its kind changed, even when the row's content is the same.
         */
        fun add(v: Any, id: Any? = null) {
            val (key, a, t) = keys(v)
            writableDatabase.insertWithOnConflict("e", null, ContentValues().apply {
                put("k", v.javaClass.simpleName); put("id", (id ?: key).toString()); put("a", a); put("t", t?.toEpochMilli()); put("j", gson.toJson(v))
            }, SQLiteDatabase.CONFLICT_REPLACE)
            changed += v.javaClass.simpleName
        }

        /** The member's own kinds: [list] replaces what is stored. */
        inline fun <reified T : Any> own(list: List<T>?) {
            // A null list means the sync carried none, so stored rows stay; an empty list deletes
            // them all.
            list ?: return
            del<T>()
            list.forEach { add(it) }
        }

        /** Catalogue kinds: upserted by key. */
        fun cat(list: List<Any>?) = list?.forEach { add(it) }
    }

    /**
     * If body throws, the transaction rolls back, the exception becomes the Completable's error
     * and no change is announced.
     */
    private fun write(body: Tx.() -> Unit): Completable = Completable.fromAction {
        val tx = Tx()
        val db = writableDatabase
        db.beginTransaction()
        try {
            tx.body()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Announced only after commit, so rerun selectors see the new rows; a write that touched
        // nothing announces nothing.
        if (tx.changed.isNotEmpty()) changes.accept(tx.changed)
    }

    // Writes
    fun save(d: SyncData): Completable = write {
        // Single objects are wrapped in a one-item list so own replaces the stored one.
        d.account?.let { own(listOf(it)) }
        own(d.remoteAccounts); own(d.contracts); own(d.contractCharges)
        cat(d.companies); cat(d.clubs)
        // Stored hours of each club in the sync are deleted before the upsert, so a removed day
        // disappears; clubs absent from the sync keep their hours.
        d.openingHours?.let { hours -> hours.map { it.clubId }.toSet().forEach { del<DbOpeningHours>(" AND a=?", it) }; cat(hours) }
        // Counts are upserted per club, so a club missing from the map keeps its last count.
        cat(d.peopleInClubs?.map { People(it.key, it.value) })
        own(d.featureSettings); d.notificationsSettings?.let { own(listOf(it)) }
        own(d.favouriteClubs); own(d.favouriteTrainers); own(d.favouriteClassTypes)
        cat(d.classes); own(d.classBookings); own(d.unratedVisits)
        cat(d.trainers); cat(d.trainerSkills); cat(d.personalTrainingTypes); own(d.personalTrainingBookings)
        cat(d.products); own(d.boughtProducts); cat(d.productCategories); cat(d.paymentPlans)
        // The read ids are taken before own deletes the stored notifications, so a notification
        // read on the device stays read even if the API reports it unread.
        d.pushNotifications?.let { list ->
            val read = rows<DbPushNotification>().filter { it.isRead }.map { it.id }.toSet()
            own(list.map { if (it.id in read) it.copy(isRead = true) else it })
        }
        d.referrals?.let { own(listOf(it)) }; d.perfectScore?.let { own(listOf(it)) }; cat(d.perfectScoreLevels)
        own(d.activities); own(d.trackingServices); d.goal?.let { own(listOf(it)) }
    }

    /**
     * Participants replace those stored for this class. Each gets the id classesId:index, e.g.
     * class 7 with three participants gives 7:0, 7:1 and 7:2, and the class id is copied in so the
     * owner column a matches.
     */
    fun saveParticipants(classesId: Long, list: List<DbClassesParticipant>): Completable = write {
        del<DbClassesParticipant>(" AND a=?", classesId)
        list.forEachIndexed { i, p -> add(p.copy(classesId = classesId), "$classesId:$i") }
    }

    /** How often the member's data was cleared, so that a fetch begun before a clear is not saved after it. */
    @Volatile var clears = 0
        /**
         * Raised by clearUserData and clearMembershipData inside their transactions; DataRepo.sync
         * compares it before and after an API call.
         */
        private set
    fun clearUserData() = write { clears++; delete("k NOT IN ${marks(CATALOGUE)}", *CATALOGUE.toTypedArray()) }
    fun clearMembershipData() = write { clears++; delete("k IN ${marks(MEMBERSHIP)}", *MEMBERSHIP.toTypedArray()) }
    /**
     * For each pair, rows of the owned kinds go when their owner id is not among the stored
     * owners' ids, cast from text; e.g. with clubs 1 and 2 stored, opening hours of club 3 are
     * deleted. The EXISTS test skips the pair when no owner is stored at all, so an empty company
     * or club list deletes nothing.
     */
    fun clearDeletedData() = write {
        for ((kinds, owner) in listOf(OF_COMPANY to "DbCompany", OF_CLUB to "DbClub"))
            delete("k IN ${marks(kinds)} AND a NOT IN (SELECT CAST(id AS INTEGER) FROM e WHERE k=?) AND EXISTS (SELECT 1 FROM e WHERE k=?)",
                    *kinds.toTypedArray(), owner, owner)
    }
    fun clearOutdatedEntities(before: Instant) = write { delete("k IN ${marks(OUTDATED)} AND t<?", *OUTDATED.toTypedArray(), before) }
    fun clearPendingOrders() = write { del<DbPendingOrder>() }
    fun deletePendingOrder(orderId: String) = write { del<DbPendingOrder>(" AND id=?", orderId) }
    fun savePendingOrders(orders: List<DbPendingOrder>) = write { cat(orders) }
    fun saveClassReminderDialogSettings(s: DbClassReminderDialogSettings) = write { add(s) }
    fun saveRateAppDialogSettings(s: DbRateAppDialogSettings) = write { add(s) }
    fun saveFavouritesSettings(s: DbFavouritesSettings) = write { add(s) }
    fun savePerfectScoreSettings(s: DbPerfectScoreSettings) = write { add(s) }
    /**
     * An unknown id writes and announces nothing.
     */
    fun markNotificationAsRead(id: Long) = write { one<DbPushNotification>(id)?.let { add(it.copy(isRead = true)) } }
    /**
     * Only unread notifications are rewritten; with none, nothing is announced.
     */
    fun markAllNotificationsAsRead() = write { rows<DbPushNotification>().filter { !it.isRead }.forEach { add(it.copy(isRead = true)) } }

    /** The remote account the member selected, for refreshes that name no company. */
    fun selectedRemoteAccount(): RemoteAccountDetails? = rows<RemoteAccountDetails>().firstOrNull { it.isSelected }

    // Selectors
    private fun bookingIds() = rows<DbClassBooking>().associate { it.classesId to it.id }
    /**
     * A null tag or club list means no filter; an empty club list matches no class.
     */
    private fun FullClassesDetails.matches(tag: DbClassesTag?, clubIds: List<Long>?) =
            (tag == null || this.tag?.id == tag.id) && (clubIds == null || clubId in clubIds)

    fun accountNotificationSettingsS() = single(DbAccountNotificationsSettings(true, 60, true, false))
    fun availableProductsInClubS(clubId: Long) = list<AvailableProduct>(" AND a=?", clubId)
    fun boughtProductsS(since: Instant) = list<BoughtProduct>(" AND t>=?", since)
    fun classBookingsS() = list<DbClassBooking>()
    /**
     * Reruns on booking changes too, taking the booking id from the stored bookings; a class that
     * isn't stored gives Empty.
     */
    fun classDetailsS(id: Long) = sel<FullClassesDetails?>(FullClassesDetails::class, DbClassBooking::class) {
        one<FullClassesDetails>(id)?.copy(bookingId = bookingIds()[id])
    }
    /**
     * Both date bounds are inclusive on t; each result also carries whether its class type is a
     * favourite and its booking id, if any.
     */
    fun classesS(f: ClassesFilter) = sel(FullClassesDetails::class, DbClassBooking::class, DbFavouriteClassType::class) {
        val favourites = rows<DbFavouriteClassType>().map { it.classTypeId }.toSet()
        val bookings = bookingIds()
        rows<FullClassesDetails>(" AND t>=? AND t<=?", f.startDate, f.endDate).filter { it.matches(f.tag, f.selectedClubsIds) }.map {
            ClassesDetails(it.id, it.name, it.classTypeId, it.clubId, it.trainerId, it.trainerName, it.startDate, it.endDate, it.tag,
                    it.classTypeId in favourites, bookings[it.id], it.attendeesCount, it.attendeesLimit)
        }
    }
    /**
     * Participants have no time, so they come back in rowid order.
     */
    fun classParticipantsS(classesId: Long) = list<DbClassesParticipant>(" AND a=?", classesId)
    fun classReminderSettingsS() = single(DbClassReminderDialogSettings(true))
    /**
     * Empty and Failure both become an empty Optional.
     */
    fun clubS(id: Long): Observable<Optional<DbClub>> = byId<DbClub>(id).map { Optional((it as? DbLoadResult.Success)?.data) }
    fun clubsS() = list<DbClub>()
    /**
     * days holds the day-of-week numbers of the dates from from to to, at most WEEK_DAYS of them,
     * e.g. Monday to Wednesday gives 1, 2 and 3. An unknown club gives Empty; an unknown people
     * count gives 0.
     */
    fun clubDetailsS(clubId: Long, from: Instant, to: Instant) = sel(DbClub::class, DbOpeningHours::class, People::class) {
        val days = generateSequence(from.toLocalDate()) { it.plusDays(1) }.takeWhile { !it.isAfter(to.toLocalDate()) }.take(WEEK_DAYS)
                .map { it.dayOfWeek.value }.toSet()
        one<DbClub>(clubId)?.let { club ->
            ClubDetails(club, rows<DbOpeningHours>(" AND a=?", clubId).filter { it.dayOfWeek in days }, one<People>(clubId)?.count ?: 0)
        }
    }
    fun companiesS() = list<DbCompany>()
    fun contractChargesS() = list<DbContractCharge>()
    /**
     * With a tag set, each booking's class is looked up, and a booking whose class isn't stored is
     * left out.
     */
    fun daysWithBookedClassesS(f: DaysFilter) = sel(DbClassBooking::class, FullClassesDetails::class) {
        rows<DbClassBooking>().filter { b ->
            b.endDate >= f.from && (f.clubIds == null || b.clubId in f.clubIds) && (f.tag == null || one<FullClassesDetails>(b.classesId)?.tag?.id == f.tag.id)
        }.map { it.startDate.toLocalDate() }.toSet()
    }
    fun daysWithClassesS(f: DaysFilter) = sel(FullClassesDetails::class) {
        rows<FullClassesDetails>().filter { it.endDate >= f.from && it.matches(f.tag, f.clubIds) }.map { it.startDate.toLocalDate() }.toSet()
    }
    fun favouriteClassesS() = list<DbFavouriteClassType>()
    fun favouriteClubsS() = list<DbFavouriteClub>()
    fun favouritesSettingsS() = single(DbFavouritesSettings(false, false, false))
    fun featureSettingsS() = list<DbFeatureSetting>()
    fun favouriteTrainersS() = list<DbFavouriteTrainer>()
    fun goalWithProgressesS() = single<GoalWithProgresses>()
    fun paymentPlanIdsS(clubId: Long) = sel(ProductPaymentPlan::class) { rows<ProductPaymentPlan>(" AND a=?", clubId).map { it.id } }
    fun dbPendingOrdersS() = list<DbPendingOrder>()
    /**
     * The product is null when the order names none or it isn't stored.
     */
    fun pendingOrdersS() = sel(DbPendingOrder::class, AvailableProduct::class) {
        rows<DbPendingOrder>().map { o -> PendingOrder(o, o.productId?.let { one<AvailableProduct>(it) }) }
    }
    fun perfectScoreS() = single<DbPerfectScore>()
    fun perfectScoreLevelsS() = sel(DbPerfectScoreLevel::class) { rows<DbPerfectScoreLevel>().sortedBy { it.minScore } }
    fun perfectScoreSettingsS() = single(DbPerfectScoreSettings(true))
    fun personalTrainingBookingsS() = list<DbPersonalTrainingBooking>()
    fun personalTrainingTypesS(clubId: Long) = list<DbPersonalTrainingType>(" AND a=?", clubId)
    fun productCategoriesForCompanyS(companyId: Long) = list<DbProductCategory>(" AND a=?", companyId)
    fun productPaymentPlansS() = list<ProductPaymentPlan>()
    fun pushNotificationS(id: Long) = byId<DbPushNotification>(id)
    fun pushNotificationsS() = sel(DbPushNotification::class) { rows<DbPushNotification>().sortedByDescending { it.date } }
    fun rateAppDialogSettingsS() = single(DbRateAppDialogSettings(false, null))
    fun referralsDetailsS() = single<ReferralsDetails>()
    fun remoteAccountContractsS() = list<RemoteAccountContract>()
    fun remoteAccountsDetailsS() = list<RemoteAccountDetails>()
    /**
     * An empty type list means every type; newest first.
     */
    fun timelineActivitiesWithStatsS(types: List<String>) = sel(TimelineActivityWithStats::class) {
        rows<TimelineActivityWithStats>().filter { types.isEmpty() || it.type in types }.sortedByDescending { it.date }
    }
    fun timelineActivityWithStatsS(id: Long) = byId<TimelineActivityWithStats>(id)
    fun trackingServicesS() = sel(TrackingServiceWithConfigurations::class) { rows<TrackingServiceWithConfigurations>().map { it.service } }
    fun trackingServiceWithConfigurationsS(id: Long) = byId<TrackingServiceWithConfigurations>(id)
    fun trackingServicesWithConfigurationsS() = list<TrackingServiceWithConfigurations>()
    fun trainerS(id: Long) = byId<Trainer>(id)
    /**
     * Matches on each trainer's own club list, not on the owner column, which holds the company.
     */
    fun trainersInClubS(clubId: Long) = sel(Trainer::class) { rows<Trainer>().filter { clubId in it.clubIds } }
    fun trainersInCompanyS(companyId: Long) = list<Trainer>(" AND a=?", companyId)
    fun loadDbTrainersSkillsInCompany(companyId: Long) = list<DbTrainerSkill>(" AND a=?", companyId)
    fun unratedClassesVisitsS() = sel(DbClassesVisit::class) { rows<DbClassesVisit>().filter { it.rating == null } }
    /**
     * Only booked classes starting at or after from; with a company id, only those in its stored
     * clubs, so a company without stored clubs gives an empty list.
     */
    fun upcomingClassesS(from: Instant, companyId: Long?) = sel(FullClassesDetails::class, DbClassBooking::class, DbClub::class) {
        val bookings = bookingIds()
        val clubs = companyId?.let { rows<DbClub>(" AND a=?", it).map { c -> c.id }.toSet() }
        rows<FullClassesDetails>(" AND t>=?", from).filter { it.id in bookings && (clubs == null || it.clubId in clubs) }
                .map { it.copy(bookingId = bookings[it.id]) }
    }
    fun userAccountS() = single<DbAccount>()
    fun visibleClubsS() = sel(DbClub::class) { rows<DbClub>().filter { it.isVisible } }
}

// Stand-in for the gym's backend server, which can't be had here: a small working replacement on 127.0.0.1 with
// in-memory state seeded from /gymbackend/seed.json (classes and training slots generated around now), one endpoint
// per PerfectGymApi method. Links it hands out are served under links/{id}; a payment order is Pending until its
// payment page (GET on the link URL) is visited, then Paid. Mails (confirmation, password reset): GET mail?to=.
package gymbackend

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.DataType.*
import com.talsatro.perfectgym.entitiesendpoint.requests.*
import com.talsatro.perfectgym.entitiesendpoint.responses.VerifyEmailGoApiResult.Action
import com.talsatro.perfectgym.util.gson
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

private class ApiError(val status: Int, val code: String, message: String) : Exception(message)
/** An error answer; the message defaults to the code in words ("ClassFull": "Class full"). */
private fun fail(status: Int, code: String, message: String = code.replace(Regex("(?<=.)(?=[A-Z])"), " ").lowercase().replaceFirstChar { it.uppercase() }): Nothing =
    throw ApiError(status, code, message)
private fun ensure(ok: Boolean, code: String, status: Int = 400) { if (!ok) fail(status, code) }
private fun <T> T?.or404(what: String): T = this ?: fail(404, "${what}NotFound")
private fun now() = Instant.now()
private fun uuid() = UUID.randomUUID().toString()
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

private class Template(val id: Long, val name: String, val clubId: Long, val trainerId: Long?, val tagId: Long?, val description: String,
                       val days: List<Int>?, val time: String, val minutes: Long, val capacity: Int, val streaming: Boolean, val booked: List<Long>?)
private class Slots(val trainerId: Long, val clubId: Long, val typeId: Long, val hours: List<Int>)
private class Membership(val remoteId: Long, val companyId: Long, val email: String, val homeClubId: Long?, val isActive: Boolean, val isGuest: Boolean)
private class Act(val id: Long, val type: String, val name: String, val daysAgo: Long, val minutes: Int, val calories: Int)
private class GoalSeed(val type: String, val target: Double, val days: Long)

private class Member {
    lateinit var account: DbAccount
    var password: String? = null
    var facebook = false
    var confirmed = true
    var selected: Long? = null
    var notifications = DbAccountNotificationsSettings(true, 60, true, false)
    val remoteIds = mutableListOf<Long>()
    val privacy = mutableListOf<AccountPrivacySettings>()
    val favClubs = mutableSetOf<Long>()
    val favTrainers = mutableSetOf<Long>()
    val favTypes = mutableSetOf<Long>()
    val connected = mutableSetOf<Long>()
    val configs = mutableMapOf<Long, Boolean>()
    val bought = mutableListOf<BoughtProduct>()
    var acts = listOf<Act>()
    var visitTypes = listOf<Long>()
    var goal: GoalSeed? = null
    val activities = mutableListOf<TimelineActivityWithStats>()
    val goals = mutableListOf<DbGoal>()
    val requestTokens = mutableMapOf<Long, String>()
    var photo: ByteArray? = null
    var started = false
    var deleteRequestedAt: Instant? = null
}

private class Seed(
    val companies: List<DbCompany>, val featureSettings: List<DbFeatureSetting>, val clubs: List<DbClub>, val hours: Map<Long, List<String>>,
    val tags: List<DbClassesTag>, val templates: List<Template>, val trainers: List<Trainer>, val skills: List<DbTrainerSkill>,
    val ptTypes: List<DbPersonalTrainingType>, val ptSlots: List<Slots>, val categories: List<DbProductCategory>,
    val products: List<AvailableProduct>, val plans: List<ProductPaymentPlan>, val discounts: Map<Long, Double>,
    val memberships: List<Membership>, val members: List<Member>, val contracts: List<RemoteAccountContract>,
    val charges: List<DbContractCharge>, val notifications: List<DbPushNotification>, val referrals: List<ReferralsDetails>,
    val scores: Map<Long, Int>, val levels: List<DbPerfectScoreLevel>, val services: List<TrackingService>,
    val configs: List<DbActivityConfiguration>, val privacy: List<AccountPrivacySettings>)

private class Cls(val id: Long, val t: Template, val start: Instant, val end: Instant)
private class Booking(val id: Long, val c: Cls, val m: Member)
private class Visit(val id: Long, val c: Cls, val m: Member, var rating: Int? = null, var dismissed: Boolean = false)
private class PtBooking(val m: Member, val b: DbPersonalTrainingBooking)
private class Order(val m: Member, var status: String = "Pending")
private class Link(val text: String, val visit: ((Map<String, String>) -> String)?)
private class Page(val status: Int, val type: String, val bytes: ByteArray)
private class Route(val method: String, val regex: Regex, val open: Boolean, val run: Req.() -> Any?)

private class Req(ex: HttpExchange, private val args: List<String>) {
    private val body = ex.requestBody.readBytes()
    private val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    val query = decode(ex.requestURI.rawQuery)
    private val form by lazy { decode(String(body)) }
    lateinit var m: Member
    fun arg(i: Int) = args[i]
    fun long(i: Int) = args[i].toLong()
    fun q(name: String) = query[name] ?: form[name] ?: fail(400, "MissingParameter", "$name is required")
    fun <T> json(c: Class<T>): T = gson.fromJson(String(body), c)

    /** The first part of a multipart body. */
    fun file() = String(body, Charsets.ISO_8859_1).let { text ->
        val start = text.indexOf("\r\n\r\n") + 4
        body.copyOfRange(start, text.indexOf("\r\n--" + type.substringAfter("boundary=").trim('"'), start))
    }.also { ensure(it.isNotEmpty(), "EmptyPhoto") }
}

private fun decode(s: String?) = s.orEmpty().split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

class GymBackend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { handle(it) } }
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private val seed = javaClass.getResourceAsStream("/gymbackend/seed.json")!!.reader().use { gson.fromJson(it, Seed::class.java) }
    private val zone = ZoneId.systemDefault()
    private var seq = 10_000L
    private fun nextId() = ++seq
    private val members = seed.members.toMutableList()
    private val tokens = HashMap<String, Member>()
    private val bookings = mutableListOf<Booking>()
    private val visits = mutableListOf<Visit>()
    private val ptBookings = mutableListOf<PtBooking>()
    private val contracts = seed.contracts.toMutableList()
    private val charges = seed.charges.toMutableList()
    private val notifications = seed.notifications.toMutableList()
    private val orders = HashMap<String, Order>()
    private val devices = HashMap<String, Pair<Member, String>>()
    private val links = HashMap<String, Link>()
    private val mails = HashMap<String, MutableList<String>>()
    private val routes = mutableListOf<Route>()
    private val today = LocalDate.now(zone)
    private val classes = (-7L..13L).flatMap { d ->
        val day = today.plusDays(d)
        seed.templates.filter { it.days.isNullOrEmpty() || day.dayOfWeek.value in it.days }.map { t ->
            val start = day.atTime(LocalTime.parse(t.time)).atZone(zone).toInstant()
            Cls(nextId(), t, start, start.plusSeconds(t.minutes * 60))
        }
    }
    private val slots = (1L..13L).flatMap { d ->
        seed.ptSlots.flatMap { s ->
            s.hours.map { h ->
                val start = today.plusDays(d).atTime(h, 0).atZone(zone).toInstant()
                PersonalTraining(nextId(), s.clubId, s.trainerId, s.typeId, start, start.plusSeconds(ptType(s.typeId).durationMinutes * 60L))
            }
        }
    }

    private fun byEmail(email: String) = members.find { it.account.email.equals(email.trim(), true) }
    private fun club(id: Long) = seed.clubs.find { it.id == id }.or404("Club")
    private fun ptType(id: Long) = seed.ptTypes.first { it.id == id }
    private fun cls(id: Long) = classes.find { it.id == id }.or404("Class")
    private fun service(id: Long) = seed.services.find { it.id == id }.or404("TrackingService")
    private fun visit(m: Member, id: Long) = visits.find { it.id == id && it.m == m }.or404("Visit")
    private fun booked(c: Cls) = bookings.filter { it.c == c }
    private fun Member.remotes() = seed.memberships.filter { it.remoteId in remoteIds }
    /** The member's remote account [id], or the selected one. */
    private fun remote(m: Member, id: Long?) = (id ?: m.selected)?.let { rid -> m.remotes().find { it.remoteId == rid }.or404("RemoteAccount") }
    private fun own(m: Member, id: Long) = remote(m, id)!!
    private fun selected(m: Member, id: Long? = null) = remote(m, id) ?: fail(400, "NoRemoteAccount")
    private fun active(r: Membership) = r.also { ensure(it.isActive, "RemoteAccountInactive") }
    private fun newToken(m: Member) = uuid().also { tokens[it] = m }

    /** Attaches the unclaimed memberships of [email] (in [companyId] if given) to [m]. */
    private fun attach(m: Member, email: String, companyId: Long? = null) = seed.memberships
        .filter { ms -> ms.email.equals(email, true) && (companyId ?: ms.companyId) == ms.companyId && members.none { ms.remoteId in it.remoteIds } }
        .onEach { m.remoteIds += it.remoteId; if (m.selected == null && it.isActive) m.selected = it.remoteId }

    private fun setUp(m: Member) {
        if (m.privacy.isEmpty()) m.privacy += seed.privacy
        attach(m, m.account.email)
    }

    private fun canUse(m: Member, companyId: Long) {
        val rs = m.remotes().filter { it.companyId == companyId && it.isActive }
        ensure(rs.isNotEmpty(), "NoMembership", 403)
        ensure(rs.any { !it.isGuest }, "GuestNotAllowed", 403)
    }

    private fun link(text: String, visit: ((Map<String, String>) -> String)? = null) = uuid().let { links[it] = Link(text, visit); "${baseUrl}links/$it" }

    private fun mail(m: Member, text: String) {
        mails.getOrPut(m.account.email.lowercase()) { mutableListOf() } += text
        println("[gym backend] mail to ${m.account.email}: $text")
    }

    private fun sendConfirmation(m: Member) = mail(m, "Confirm your email: " + link("Email confirmation") { m.confirmed = true; "Confirmed" })

    /** The part of the member's data that [type] names, for [companyIds] and the remote account [r]. */
    private fun part(type: DataType, m: Member, companyIds: List<Long>, r: Membership?): SyncData {
        val clubIds = seed.clubs.filter { it.companyId in companyIds }.map { it.id }
        val rid = r?.remoteId
        val features = seed.featureSettings.filter { it.companyId in companyIds }
        return when (type) {
            All -> error("All merges the others")
            Account -> SyncData(account = m.account, remoteAccounts = m.remotes().map { a ->
                RemoteAccountDetails(a.remoteId, a.companyId, seed.companies.first { it.id == a.companyId }.name, a.homeClubId, a.remoteId == m.selected, a.isActive, a.isGuest)
            }, notificationsSettings = m.notifications, featureSettings = features)
            Companies -> SyncData(companies = seed.companies)
            Clubs -> SyncData(clubs = seed.clubs.filter { it.id in clubIds }, openingHours = clubIds.flatMap { id ->
                val hours = seed.hours[id].orEmpty() // Mon-Fri, Sat, Sun; one entry for every day, "" for closed
                (1..7).mapNotNull { day ->
                    (hours.getOrNull(if (day <= 5) 0 else day - 5) ?: hours.firstOrNull())?.takeIf { it.isNotEmpty() }
                        ?.let { DbOpeningHours(id, day, it.substringBefore('-'), it.substringAfter('-')) }
                }
            }, peopleInClubs = clubIds.associateWith { id -> classes.filter { it.t.clubId == id && now() in it.start..it.end }.sumOf { booked(it).size } },
                favouriteClubs = m.favClubs.map(::DbFavouriteClub))
            Classes -> SyncData(classes = classes.filter { it.t.clubId in clubIds && it.end > now() }.map { c ->
                val t = c.t
                FullClassesDetails(c.id, t.name, t.id, t.clubId, club(t.clubId).name, t.trainerId,
                    seed.trainers.find { it.id == t.trainerId }?.let { "${it.firstName} ${it.lastName}" }, c.start, c.end, seed.tags.find { it.id == t.tagId },
                    t.description, booked(c).size, t.capacity, booked(c).find { it.m == m }?.id, t.streaming)
            }, favouriteClassTypes = m.favTypes.map(::DbFavouriteClassType))
            Bookings -> SyncData(classBookings = bookings.filter { it.m == m }
                .map { DbClassBooking(it.id, it.c.id, it.c.t.name, it.c.t.clubId, it.c.start, it.c.end) })
            Ratings -> SyncData(unratedVisits = visits.filter { it.m == m && it.rating == null && !it.dismissed }
                .map { DbClassesVisit(it.id, it.c.id, it.c.t.name, it.c.start, null) })
            Trainers -> SyncData(trainers = seed.trainers.filter { it.companyId in companyIds },
                trainerSkills = seed.skills.filter { it.companyId in companyIds }, favouriteTrainers = m.favTrainers.map(::DbFavouriteTrainer))
            PersonalTrainings -> SyncData(personalTrainingTypes = seed.ptTypes.filter { it.clubId in clubIds },
                personalTrainingBookings = ptBookings.filter { it.m == m }.map { it.b })
            Products -> SyncData(products = seed.products.filter { it.clubId in clubIds }, boughtProducts = m.bought,
                productCategories = seed.categories.filter { it.companyId in companyIds }, paymentPlans = seed.plans.filter { it.clubId in clubIds })
            Contracts -> contracts.filter { it.remoteId == rid }.let { cs ->
                SyncData(contracts = cs, contractCharges = charges.filter { ch -> cs.any { it.id == ch.contractId } })
            }
            Notifications -> SyncData(pushNotifications = notifications.filter { it.remoteId == rid })
            Referrals -> SyncData(referrals = seed.referrals.find { it.remoteId == rid } ?: rid?.let { ReferralsDetails(it, 0, "") })
            PerfectScore -> SyncData(perfectScore = rid?.let { id ->
                val score = seed.scores[id] ?: 0
                DbPerfectScore(id, score, seed.levels.filter { it.minScore <= score }.maxByOrNull { it.minScore }?.id)
            }, perfectScoreLevels = seed.levels)
            Activities -> SyncData(activities = m.activities)
            Integrations -> SyncData(trackingServices = seed.services.map { s ->
                TrackingServiceWithConfigurations(s.copy(isConnected = s.id in m.connected),
                    seed.configs.filter { it.serviceId == s.id }.map { it.copy(isEnabled = m.configs[it.id] ?: it.isEnabled) })
            })
            // Progress per day: the calories, minutes or number of the member's activities in the goal's time
            Goal -> SyncData(goal = m.goals.lastOrNull()?.let { g ->
                GoalWithProgresses(g, m.activities.filter { it.date >= g.startDate && it.date <= g.endDate }.groupBy { it.date.atZone(zone).toLocalDate() }
                    .map { (date, acts) -> DbGoalProgress(g.id, date, acts.sumOf { when (g.type) { "Calories" -> it.calories; "Minutes" -> it.durationMinutes; else -> 1 } }.toDouble()) })
            })
            Settings -> SyncData(notificationsSettings = m.notifications, featureSettings = features)
        }
    }

    private fun on(spec: String, open: Boolean = false, run: Req.() -> Any?) {
        val (method, path) = spec.split(' ')
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), open, run)
    }

    private fun empty(spec: String, open: Boolean = false, block: Req.() -> Unit) = on(spec, open) { block(this); EmptyResponse }

    init {
        members.forEach { m ->
            setUp(m)
            m.activities += m.acts.map { TimelineActivityWithStats(it.id, it.type, it.name, now().minusSeconds(it.daysAgo * 86_400), it.minutes, it.calories) }
            m.goal?.let { m.goals += DbGoal(nextId(), it.type, it.target, now().minusSeconds(7 * 86_400), now().plusSeconds(it.days * 86_400), true) }
            m.visitTypes.forEach { type -> classes.filter { it.t.id == type && it.end < now() }.maxByOrNull { it.start }?.let { visits += Visit(nextId(), it, m) } }
        }
        classes.filter { it.start > now() }.forEach { c -> c.t.booked.orEmpty().forEach { id -> bookings += Booking(nextId(), c, members.first { it.account.id == id }) } }

        // Sign-in and account
        on("GET auth/verify-email", open = true) {
            val email = q("email")
            ensure(EMAIL.matches(email), "InvalidEmail")
            val m = byEmail(email)
            when {
                m == null -> if (seed.memberships.any { it.email.equals(email, true) }) Action.REGISTRATION else Action.ON_LINE_JOIN
                m.password == null -> Action.NO_PASSWORD
                m.facebook -> Action.PASSWORD_FB
                else -> Action.PASSWORD
            }
        }
        on("POST auth/login", open = true) {
            val m = byEmail(q("email")) ?: fail(404, "AccountNotFound")
            if (m.password == null) fail(400, "NoPassword", "The account has no password yet: reset it to set one")
            ensure(m.password == q("password"), "InvalidPassword")
            if (m.confirmed) AuthorizeResponse(newToken(m), "LoggedIn", true)
            else AuthorizeResponse(null, "WaitingForEmailConfirmation", false).also { sendConfirmation(m) }
        }
        on("POST auth/register", open = true) {
            val (first, last, email, password) = listOf("firstName", "lastName", "email", "password").map { q(it).trim() }
            ensure(EMAIL.matches(email), "InvalidEmail")
            ensure(byEmail(email) == null, "EmailTaken", 409)
            ensure(first.isNotEmpty() && last.isNotEmpty(), "MissingName")
            if (password.length < 6) fail(400, "WeakPassword", "The password needs 6 or more characters")
            val m = Member().apply { account = DbAccount(nextId(), first, last, email, null, null); this.password = password; confirmed = false }
            members += m
            setUp(m)
            sendConfirmation(m)
            AuthorizeResponse(newToken(m), "LoggedIn", false)
        }
        empty("POST auth/reset-password", open = true) {
            val m = byEmail(q("email")) ?: fail(404, "AccountNotFound")
            mail(m, "Set a new password: " + link("Password reset") { p ->
                val password = p["password"].orEmpty()
                if (password.length < 6) "Add ?password=<6 or more characters> to this address"
                else "Password changed".also { m.password = password; m.confirmed = true }
            })
        }
        empty("POST auth/resend-confirmation") { ensure(!m.confirmed, "EmailAlreadyConfirmed"); sendConfirmation(m) }
        empty("POST account/delete-request") { m.deleteRequestedAt = now(); mail(m, "We have your request to delete the account") }
        on("GET online-join-url", open = true) { link("Online join at ${seed.companies.first { it.isActive }.name}: pick a payment plan") }
        empty("POST account/started") { m.started = true }
        empty("POST account/refresh") { attach(m, m.account.email) }
        on("PUT account") {
            val p = json(UpdateAccountParams::class.java)
            ensure(!p.firstName.isNullOrBlank() && !p.lastName.isNullOrBlank(), "MissingName")
            m.account = m.account.copy(firstName = p.firstName.trim(), lastName = p.lastName.trim(), phone = p.phone)
            UpdateAccountResponse(m.account)
        }
        on("PUT account/photo") {
            m.photo = file()
            m.account = m.account.copy(photoUrl = "${baseUrl}photos/${m.account.id}?v=${nextId()}")
            UpdateAccountResponse(m.account)
        }
        on("GET photos/{}", open = true) { Page(200, "image/jpeg", members.find { it.account.id == long(0) }?.photo.or404("Photo")) }
        empty("POST remote-accounts/{}/select") { m.selected = active(own(m, long(0))).remoteId }
        empty("POST remote-accounts/discover") {
            val p = json(ApiDiscoverRemoteAccountsParams::class.java)
            ensure(attach(m, p.email, p.companyId).isNotEmpty(), "RemoteAccountNotFound", 404)
        }
        empty("PUT settings/notifications") {
            val p = json(UpdateAccountNotificationsSettingsParams::class.java)
            ensure(p.reminderMinutesBefore >= 0, "InvalidReminder")
            m.notifications = DbAccountNotificationsSettings(p.classReminders, p.reminderMinutesBefore, p.pushNotifications, p.newsletter)
        }
        on("GET settings/privacy") { m.privacy }
        empty("PUT settings/privacy") {
            val s = json(AccountPrivacySettings::class.java)
            val i = m.privacy.indexOfFirst { it.name == s.name }
            ensure(i >= 0, "SettingNotFound", 404)
            m.privacy[i] = s
        }

        // Devices
        on("POST devices") { RegisterDeviceResponse(uuid().also { devices[it] = m to q("deviceToken") }) }
        fun Req.device(id: String) = ensure(devices[id]?.first == m, "DeviceNotFound", 404)
        empty("PUT devices") { val p = json(FirebaseDeviceRegistrationParams::class.java); device(p.registrationId); devices[p.registrationId] = m to p.deviceToken }
        empty("DELETE devices/{}") { device(arg(0)); devices -= arg(0) }

        on("GET sync/{}") {
            val type = DataType.valueOf(arg(0))
            val companyIds = query["companyId"]?.let { listOf(it.toLong()) }
                ?: m.remotes().map { it.companyId }.distinct().ifEmpty { seed.companies.filter { it.isActive }.map { it.id } }
            val r = remote(m, query["remoteId"]?.toLong())
            if (type != All) part(type, m, companyIds, r)
            else DataType.values().filter { it != All }.fold(JsonObject()) { all, t ->
                all.apply { gson.toJsonTree(part(t, m, companyIds, r)).asJsonObject.entrySet().forEach { (k, v) -> add(k, v) } }
            }
        }

        // Classes
        on("POST classes/{}/booking") {
            val c = cls(long(0))
            ensure(c.start > now(), "ClassStarted")
            canUse(m, club(c.t.clubId).companyId)
            ensure(booked(c).none { it.m == m }, "AlreadyBooked")
            ensure(booked(c).size < c.t.capacity, "ClassFull")
            ClassBookingInfo(c.id, Booking(nextId(), c, m).also { bookings += it }.id, true)
        }
        on("DELETE classes/bookings/{}") {
            val b = bookings.find { it.id == long(0) && it.m == m }.or404("Booking")
            ensure(b.c.start > now(), "ClassStarted")
            bookings -= b
            ClassBookingInfo(b.c.id, null, false)
        }
        on("GET classes/{}/participants") {
            val c = cls(long(0))
            booked(c).map { b ->
                val a = b.m.account.takeIf { b.m.privacy.find { it.name == "ShowInParticipants" }?.isEnabled != false }
                DbClassesParticipant(c.id, a?.firstName, a?.photoUrl, null)
            }
        }
        empty("POST visits/rating") {
            val p = json(RateClassParams::class.java)
            val v = visit(m, p.visitId)
            ensure(v.rating == null && !v.dismissed, "AlreadyRated")
            if (p.stars !in 1..5) fail(400, "InvalidRating", "Stars go from 1 to 5")
            v.rating = p.stars
        }
        empty("DELETE visits/{}/rating") { visit(m, long(0)).dismissed = true }
        on("POST classes/{}/streaming-link") {
            val c = cls(long(0))
            ensure(c.t.streaming, "NotStreaming")
            ensure(booked(c).any { it.m == m }, "NotBooked", 403)
            StreamingLink(link("Live stream of ${c.t.name} at ${c.start} for ${m.account.email}"))
        }
        listOf<Triple<String, (Member) -> MutableSet<Long>, List<Long>>>(
            Triple("class-types", { it.favTypes }, seed.templates.map { it.id }),
            Triple("clubs", { it.favClubs }, seed.clubs.map { it.id }),
            Triple("trainers", { it.favTrainers }, seed.trainers.map { it.id })
        ).forEach { (kind, set, ids) ->
            empty("POST favourites/$kind/{}") { ensure(long(0) in ids, "NotFound", 404); set(m) += long(0) }
            empty("DELETE favourites/$kind/{}") { set(m) -= long(0) }
        }

        // Personal training
        fun free(s: PersonalTraining) = s.startDate > now() && ptBookings.none { it.b.trainingId == s.id }
        on("GET personal-trainings") { slots.filter { it.clubId == q("clubId").toLong() && it.trainerId == q("trainerId").toLong() && free(it) } }
        on("POST personal-trainings/{}/booking") {
            val s = slots.find { it.id == long(0) }.or404("Training")
            ensure(free(s), "TrainingTaken")
            canUse(m, club(s.clubId).companyId)
            DbPersonalTrainingBooking(nextId(), s.id, s.trainerId, s.clubId, ptType(s.typeId).name, s.startDate, s.endDate).also { ptBookings += PtBooking(m, it) }
        }
        empty("DELETE personal-trainings/bookings/{}") { ptBookings -= ptBookings.find { it.m == m && it.b.id == long(0) }.or404("Booking") }

        // Activities, integrations and goal
        empty("DELETE activities/{}") { m.activities -= m.activities.find { it.id == long(0) }.or404("Activity") }
        on("POST tracking-services/{}/request-token") {
            val s = service(long(0))
            val token = uuid().also { m.requestTokens[s.id] = it }
            RequestTokenResponse(link("Sign in to ${s.name}") { "Authorized: oauth_token=$token&oauth_verifier=${token.take(8)}&code=${token.take(8)}" }, token)
        }
        fun Req.connect(authType: String, ok: (TrackingService) -> Boolean): ConnectIntegrationResponse {
            val s = service(long(0))
            ensure(s.authType == authType, "WrongAuthType")
            ensure(ok(s), "InvalidToken")
            m.requestTokens -= s.id
            m.connected += s.id
            return ConnectIntegrationResponse(s.id, true)
        }
        on("POST tracking-services/{}/oauth1") { connect("OAuth1") { q("oauthToken") == m.requestTokens[it.id] && q("oauthVerifier").isNotBlank() } }
        on("POST tracking-services/{}/oauth2") { connect("OAuth2") { q("code").isNotBlank() } }
        empty("DELETE tracking-services/{}") { ensure(m.connected.remove(service(long(0)).id), "NotConnected") }
        empty("PUT activity-configurations/{}") { m.configs[seed.configs.find { it.id == long(0) }.or404("Configuration").id] = q("isEnabled").toBooleanStrict() }
        on("POST goals") {
            val p = json(CreateGoalParam::class.java)
            ensure(p.target > 0 && p.endDate > now(), "InvalidGoal")
            ensure(p.trackingServiceId?.let { it in m.connected } != false, "NotConnected")
            m.goals.replaceAll { it.copy(isActive = false) }
            CreateGoalResponse(DbGoal(nextId(), p.type, p.target, now(), p.endDate, true).also { m.goals += it }.id)
        }
        on("POST goals/{}/end") {
            val i = m.goals.indexOfFirst { it.id == long(0) && it.isActive }
            ensure(i >= 0, "GoalNotFound", 404)
            m.goals[i] = m.goals[i].copy(isActive = false, endDate = now())
            EndGoalResponse(m.goals[i].id)
        }

        // Check-in, referrals and perfect score
        on("POST remote-accounts/{}/qr-code") { GenerateQrCodeResponse("PG-${active(own(m, long(0))).remoteId}-${uuid().take(8)}", now().plusSeconds(60)) }
        on("POST referrals") { GenerateReferralResponse(link("Join us: invited by ${m.account.firstName} (membership ${selected(m).remoteId})")) }
        on("POST perfect-score/terms-link") {
            PerfectScoreToSLink(link("Perfect Score terms for membership ${selected(m, query["remoteId"]?.toLong()).remoteId}"))
        }

        // Products, payments and contracts
        on("POST products/discounted-prices") {
            val p = json(DiscountedProductPriceParams::class.java)
            val club = club(p.clubId)
            val hasContract = contracts.any { c -> c.status == "Current" && m.remotes().any { it.remoteId == c.remoteId && it.companyId == club.companyId } }
            val percent = if (hasContract) seed.discounts[club.companyId] ?: 0.0 else 0.0
            seed.products.filter { it.clubId == club.id && it.id in p.productIds }.map { DiscountedProductPrice(it.id, Math.round(it.price * (100 - percent)) / 100.0) }
        }
        on("POST payments/link") {
            val p = json(GeneratePaymentLinkParams::class.java)
            val r = own(m, p.remoteId)
            ensure((p.productId == null) != (p.chargeId == null), "BadRequest")
            val product = p.productId?.let { id -> seed.products.find { it.id == id }.or404("Product") }
            val charge = p.chargeId?.let { id -> charges.find { ch -> ch.id == id && contracts.any { it.id == ch.contractId && it.remoteId == r.remoteId } }.or404("Charge") }
            ensure(charge?.isPaid != true, "AlreadyPaid")
            val what = product?.let { "${it.name} (${it.price} ${it.currency})" } ?: "charge of ${charge!!.amount} ${charge.currency}"
            val orderId = uuid()
            val order = Order(m).also { orders[orderId] = it }
            GeneratePaymentLinkResponse(link("Payment for $what") {
                if (order.status == "Pending") {
                    order.status = "Paid"
                    product?.let { m.bought += BoughtProduct(nextId(), it.id, it.name, it.price, now()) }
                    charge?.let { c -> charges.replaceAll { if (it.id == c.id) it.copy(isPaid = true) else it } }
                    notifications += DbPushNotification(nextId(), r.remoteId, "Payment received", "Thank you for paying for $what", now(), false)
                }
                "Paid. Return to ${p.callbackUrl}"
            }, orderId)
        }
        on("GET payments/{}/status") { PaymentStatus(arg(0), orders[arg(0)]?.takeIf { it.m == m }.or404("Order").status) }
        on("POST contracts/{}/freeze-link") {
            val c = contracts.find { c -> c.id == long(0) && m.remotes().any { it.remoteId == c.remoteId } }.or404("Contract")
            ensure(c.status == "Current", "ContractNotActive")
            val callback = q("callbackUrl")
            ContractFreezeLink(link("Freeze of contract ${c.name}") { contracts.replaceAll { if (it.id == c.id) it.copy(status = "Frozen") else it }; "Frozen. Return to $callback" })
        }
        on("POST contracts/create-link") {
            val p = json(GenerateCreateContractLinkParams::class.java)
            val plan = seed.plans.find { it.id == p.paymentPlanId }.or404("PaymentPlan")
            ensure(plan.clubId == p.clubId, "PlanNotInClub")
            CreateContractLink(link("New contract ${plan.name} at ${club(plan.clubId).name} for ${m.account.email}, membership ${p.remoteId?.let { own(m, it).remoteId }}"))
        }
        on("POST facility-booking/link") {
            val r = selected(m)
            FacilityBookingLink(link("Facility booking for membership ${r.remoteId} at ${r.homeClubId?.let { club(it).name } ?: "any club"}"))
        }
        on("POST family-booking/link") {
            val r = selected(m)
            ensure(!r.isGuest, "GuestNotAllowed", 403)
            FamilyBookingLink(link("Family booking for membership ${r.remoteId}"))
        }

        // The stand-in's own pages
        on("GET links/{}", open = true) {
            val l = links[arg(0)].or404("Link")
            Page(200, "text/plain; charset=utf-8", (l.text + "\n" + (l.visit?.invoke(query) ?: "")).toByteArray())
        }
        on("GET mail", open = true) { mails[q("to").lowercase()].orEmpty() }
    }

    private fun handle(ex: HttpExchange) {
        val page = try {
            val path = ex.requestURI.path.trim('/')
            val (route, match) = routes.firstNotNullOfOrNull { r -> r.regex.matchEntire(path)?.takeIf { r.method == ex.requestMethod }?.let { r to it } }
                ?: fail(404, "NotFound", "No endpoint ${ex.requestMethod} /$path")
            val req = Req(ex, match.groupValues.drop(1))
            if (!route.open) req.m = ex.requestHeaders.getFirst("Authorization")?.let(tokens::get) ?: fail(401, "Unauthorized")
            when (val result = route.run(req)) { is Page -> result; else -> json(200, result ?: EmptyResponse) }
        } catch (e: ApiError) {
            json(e.status, mapOf("code" to e.code, "message" to e.message))
        } catch (e: Exception) {
            json(400, mapOf("code" to "BadRequest", "message" to e.toString()))
        }
        ex.responseHeaders["Content-Type"] = page.type
        ex.sendResponseHeaders(page.status, page.bytes.size.toLong())
        ex.responseBody.use { it.write(page.bytes) }
    }

    private fun json(status: Int, body: Any) = Page(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
}

fun main(args: Array<String>) {
    val backend = GymBackend(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Gym backend stand-in listening at ${backend.baseUrl}")
}

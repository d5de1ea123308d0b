/*
 * Covers the account-side jobs: activities, integrations, goals, check-in, referrals, scores,
 * products, payments and notifications. Each test starts signed in through loggedIn(), which does
 * nothing when an account is already signed in, since the app model is shared. Pages the app would
 * open in a browser are read over HTTP instead, which the backend treats as visiting them.
 * CheckInOfflineTest stops the backend, so it is kept apart from the other classes.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.*
import com.talsatro.perfectgym.data.AppEvent.User.Account.Contract
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.threeten.bp.Instant
import java.net.URL

/** Signs anna in, unless she is, and waits until the login's data is in. */
private fun AppTest.loggedIn() {
    // The next account state emitted is enough: any account signed in, not only the default
    // member, ends the call.
    if (output.account.userAccountS.await().value != null) return
    // Cleared so that the Navigate awaited next comes from this login.
    commands.clear()
    login()
    awaitCommand<Navigate> { it.screen == Screen.HOME }
    // Non-empty remote accounts are taken as the sign that the login's data has loaded.
    output.account.activeRemoteAccountsS.await { it.isNotEmpty() }
}

class ProfileJobsTest : AppTest() {
    @Before fun anna() = loggedIn()

    /**
     * Clears commands, so the OpenBrowser returned comes from these events; its URL must point at
     * the backend.
     */
    private fun open(vararg e: AppEvent): String {
        commands.clear()
        send(*e)
        return awaitCommand<OpenBrowser>().url.also { assertTrue(it, it.startsWith(backend.baseUrl)) }
    }

    private fun notified(m: String) = awaitCommand<Notify> { it.message == m }

    /**
     * Reading the page stands for paying on it; the payment notice must follow.
     */
    private fun paid(url: String) {
        URL(url).readText()
        notified("Payment finished: Paid")
    }

    /**
     * The deadline is 900,000 seconds ahead, about 10.4 days.
     */
    private fun goal(target: Double) = Goal.Create(CreateGoalParam("Minutes", target, Instant.now().plusSeconds(900_000), null))

    @Test fun `activities of the selected types, one deleted`() {
        val s = output.activities.activitiesS
        s.await { it.size == 2 }
        send(Activities.SelectTypes(listOf("Running")))
        awaitCommand<SaveSelectedActivityTypes> { it.types == listOf("Running") }
        // Only activity 1 matches the selected type.
        s.await { it.map { a -> a.id } == listOf(1L) }
        send(Activities.Delete(1))
        s.await { it.isEmpty() }
        send(Activities.SelectTypes(listOf()))
        // With 1 deleted, the empty selection leaves only activity 2.
        s.await { it.map { a -> a.id } == listOf(2L) }
    }

    @Test fun `integration connected through its page, then disconnected`() {
        send(Integrations.Connect(1))
        val page = URL(awaitCommand<AuthorizeIntegration>().url).readText()
        // Takes a query value out of the page text, from "k=" up to the next '&'.
        fun p(k: String) = page.substringAfter("$k=").substringBefore('&')
        send(AppEvent.System.IntegrationAuthorized(1, p("oauth_token"), p("oauth_verifier")))
        val s = output.integrations.trackingServicesS
        s.await { it.any { t -> t.id == 1L && t.isConnected } }
        send(Integrations.Disconnect(1))
        s.await { it.any { t -> t.id == 1L && !t.isConnected } }
        send(Integrations.ChooseService(1), Integrations.UpdateActivityConfiguration(2, false))
        output.integrations.selectedServiceS.await { it.value?.configurations?.any { c -> c.id == 2L && !c.isEnabled } == true }
    }

    @Test fun `goal created, shown, ended`() {
        send(goal(600.0))
        // Waits for an active goal with the sent target and keeps it.
        val g = output.goal.goalS.await { it.value?.goal?.run { target == 600.0 && isActive } == true }.value!!.goal
        send(Goal.End(g.id))
        output.goal.goalS.await { it.value?.goal?.run { id == g.id && !isActive } == true }
    }

    @Test fun `check-in gives the member's QR code`() {
        send(CheckIn)
        output.checkIn.qrCodeS.await { it.value?.code?.startsWith("PG-101-") == true }
    }

    @Test fun `referral generated and shared`() {
        output.referrals.referralsDetailsS.await { it.value?.invitedCount == 2 }
        send(Referrals.Generate)
        // The shared text is a URL whose page must name the inviter.
        assertTrue(URL(awaitCommand<Share>().text).readText().contains("invited by Anna"))
    }

    @Test fun `perfect score shown when on, terms opened`() {
        output.perfectScore.isEnabledS.await { it }
        output.perfectScore.perfectScoreS.await { it.value == DbPerfectScore(101, 340, 2) }
        open(PerfectScore.OpenTerms)
        send(Settings.UpdatePerfectScoreSettings(DbPerfectScoreSettings(false)))
        output.perfectScore.settingsS.await { it.value?.isVisible == false }
    }

    @Test fun `catalogue of the club with discounted prices`() {
        // The ints after 1L are typed as Long by listOf, so the list compares equal to the ids.
        output.products.catalogS.await { it.map { p -> p.id } == listOf(1L, 2, 3) }
        output.discountedPrices.discountedPricesS.await { DiscountedProductPrice(1, 22.5) in it }
    }

    @Test fun `product bought, paid on its page, order ended`() {
        output.products.catalogS.await { it.isNotEmpty() }
        val url = open(Products.Buy(1))
        val s = output.buyProducts.pendingOrdersS
        s.await { it.any { o -> o.order.productId == 1L } }
        paid(url)
        s.await { it.isEmpty() }
    }

    @Test fun `contract charge paid on its page`() {
        send(Account.SelectContract(1))
        output.account.contractChargeS.await { it.any { c -> c.id == 2L } }
        val p = output.contractPayments.isPaymentPendingS
        // No payment is pending before the charge is opened; opening sets the flag and paying
        // clears it.
        p.await { !it }
        val url = open(Account.PayCharge(2))
        p.await { it }
        paid(url)
        p.await { !it }
    }

    @Test fun `contract freeze, new contract and booking pages opened`() {
        send(Account.SelectContract(1))
        open(Contract.Freeze)
        open(Contract.Buy(1, 2))
        open(Home.BookFacility)
        open(Home.BookFamily)
        // The blocking progress must end once all four pages are opened.
        output.screenBlockingProgressS.await { !it }
    }

    @Test fun `notifications all marked read, then a chosen one`() {
        val n = output.notifications
        n.unreadCountS.await { it > 0 }
        send(Notifications.MarkAllAsRead)
        n.unreadCountS.await { it == 0 }
        // Signing in again reloads the notifications, after which notification 2 is expected
        // unread before it is chosen.
        logout()
        loggedIn()
        n.notificationsS.await { it.any { m -> m.id == 2L && !m.isRead } }
        send(Notifications.Choose(2))
        n.notificationS.await { it.value?.run { id == 2L && isRead } == true }
    }

    @Test fun `refused calls and a missing token are told`() {
        // A target of 0.0 is expected to be refused with "Invalid goal".
        send(goal(0.0))
        notified("Invalid goal")
        send(Contract.Buy(2, 1))
        notified("Plan not in club")
        logout()
        send(Referrals.Generate)
        notified(DI.translate(R.string.android_error_not_logged))
    }
}

// Its own JVM (reuseForks=false): stopping the backend touches no other class.
class CheckInOfflineTest : AppTest() {
    /**
     * Stopping the backend in the middle of a session makes check-in fall back to the emergency
     * code and set the emergency flag.
     */
    @Test fun `check-in with the API down gives the emergency QR code`() {
        loggedIn()
        backend.stop()
        send(AppEvent.User.CheckIn)
        output.checkIn.qrCodeS.await { it.value?.code?.startsWith("PGE:101:") == true }
        output.checkIn.isEmergencyS.await { it }
    }
}

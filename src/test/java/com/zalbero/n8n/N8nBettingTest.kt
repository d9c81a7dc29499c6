/*
 * Drives N8nIntegrationRepository's betting cashdesk calls against the N8nStandIn server that
 * N8nRepositoryTest builds. Each call is checked in three places: the N8nCallOutcome it returns,
 * the transaction row found by its requestId, and the session or provider state saved through
 * MobcashSessionStore and the DAO. Failures must come back as a Failure with a code string and
 * must leave a FAILED row and a notification whose title names the step. Every test starts from a
 * fresh database and server, so a test that needs activation or a logged-in session has to build
 * that state itself.
 */
package com.zalbero.n8n

import com.zalbero.core.data.repository.MobcashSessionData
import com.zalbero.core.n8n.N8nCallOutcome
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 8-13 (betting cashdesk behind n8n): login, balance, logout, player check, deposit and
 * withdrawal by code, through N8nIntegrationRepository against the n8n stand-in's cashdesk.
 */
@RunWith(RobolectricTestRunner::class)
class N8nBettingTest : N8nRepositoryTest() {
    /**
     * A getter, so each use reads the betting cashdesk of the server built for the current test.
     * An initializer would read the lateinit n8n while the class is constructed, before setUp has
     * run.
     */
    private val desk get() = n8n.betting
    /**
     * Login details reused by every login in this class. The provider id is passed as "SOS", but
     * later calls and store lookups use the lower-case "sos".
     */
    private val draft = MobcashSessionData(
        providerId = "SOS", bettingLogin = "cashier7", bettingCashierPass = "pw-7", bettingHashCode = "hx-51C9"
    )

    @Test fun cashdeskLoginNeedsARegisteredDevice() = runBlocking {
        // Before activation the cashdesk refuses the device. The outcome is ACCESS_DENIED, and its
        // message ends with the activation code to give the operator. The saved session records
        // UNREGISTERED together with that code.
        val denied = repo.authenticateMobcash("SOS", "Shop", draft, 7)
        assertEquals("ACCESS_DENIED", (denied as N8nCallOutcome.Failure).code)
        assertTrue(denied.message, denied.message.endsWith("(Activation: 51C9)"))
        assertEquals("FAILED", row(denied.requestId).status)
        assertEquals(listOf("UNREGISTERED", "51C9"), store.getBettingSession("sos")!!.let { listOf(it.lastAuthStatus, it.activationCode) })
        assertTrue(titles().any { it.contains("SOS Login") && it.contains("FAILED") })

        // The operator registers the device with the code the app shows.
        assertTrue(desk.activate("51C9"))
        // The same call after activation succeeds. It clears the stored activation code to an
        // empty string and marks the session AUTHENTICATED, with the desk's cashdesk id and a
        // token the desk holds.
        val ok = repo.authenticateMobcash("SOS", "Shop", draft, 7)
        assertTrue(ok is N8nCallOutcome.Success && ok.data.registered)
        val session = store.getBettingSession("sos")!!
        assertTrue(session.isLoggedIn && session.sessionToken in desk.sessions)
        assertEquals(listOf(desk.cashdeskId, "AUTHENTICATED", ""), listOf(session.bettingCashdeskId, session.lastAuthStatus, session.activationCode))
        assertEquals("SUCCESS", row((ok as N8nCallOutcome.Success).requestId).status)
        // The provider row in the DAO is flagged as logged in too; the balance test relies on this
        // flag going false after logout.
        assertTrue(dao.getMobcashProvider("sos")!!.isLoggedIn)
    }

    @Test fun balanceNeedsTheSessionThatLogoutEnds() = runBlocking {
        // Registered through the activation flow of the login test, then logged in.
        repo.authenticateMobcash("SOS", "Shop", draft, 7)
        desk.activate("51C9")
        assertTrue(repo.authenticateMobcash("SOS", "Shop", draft, 7) is N8nCallOutcome.Success)
        // The balance has a fraction and is compared with zero delta. This shows 820.5 reaches the
        // outcome, the row's providerBalance and the session's lastBalance unrounded.
        desk.cashdeskBalance = 820.5
        val bal = repo.checkMobcashBalance("sos", "Shop", 7)
        assertEquals(820.5, (bal as N8nCallOutcome.Success).data.balance, 0.0)
        assertEquals(listOf("SUCCESS", 820.5), row(bal.requestId).let { listOf(it.status, it.providerBalance) })
        assertEquals(820.5, store.getBettingSession("sos")!!.lastBalance)

        repo.logoutMobcash("sos", "Shop")
        assertFalse(dao.getMobcashProvider("sos")!!.isLoggedIn)
        // After logout the balance call fails with SESSION_LOGGED_OUT. It still writes a FAILED
        // row, sets the session to LOGGED_OUT and posts a FAILED notification.
        val out = repo.checkMobcashBalance("sos", "Shop", 7)
        assertEquals("SESSION_LOGGED_OUT", (out as N8nCallOutcome.Failure).code)
        assertEquals("FAILED", row(out.requestId).status)
        assertEquals("LOGGED_OUT", store.getBettingSession("sos")!!.lastAuthStatus)
        assertTrue(titles().any { it.contains("SOS Balance") && it.contains("FAILED") })
    }

    @Test fun playerCheckIsCachedUnknownPlayerIsNotFound() = runBlocking {
        desk.addPlayer("000004321", "Hodan Ali")
        // The number has a leading space and is short: " 4321" is trimmed and left-padded with
        // zeros to nine digits, giving 000004321. That padded form is also the last part of the
        // cache key betting_app:SOS:000004321.
        val found = repo.checkBettingAccount("sos", " 4321", 7, true, 600_000)
        assertTrue(found is N8nCallOutcome.Success && found.data.userName == "Hodan Ali" && !found.fromCache)
        assertEquals("betting_app:SOS:000004321", dao.observeCachedAccounts().first().single().cacheKey)
        // Emptying the desk's players means the second lookup can only succeed from the cache. It
        // is keyed by the normalized number, so the full nine-digit form hits the same entry.
        desk.players.clear()
        val again = repo.checkBettingAccount("sos", "000004321", 7, true, 600_000)
        assertTrue(again is N8nCallOutcome.Success && again.fromCache && again.data.ok)

        // An unknown player fails with USER_NOT_FOUND and adds no cache row, so the count stays at
        // the single earlier entry.
        val unknown = repo.checkBettingAccount("sos", "9999", 7, true, 600_000)
        assertEquals("USER_NOT_FOUND", (unknown as N8nCallOutcome.Failure).code)
        assertEquals(1, dao.observeCachedAccounts().first().size)
    }

    @Test fun depositCreditsThePlayerFromTheCashdeskOverTheEnvelope() = runBlocking {
        // Turns on encrypted payloads for this test only. The base class configured the same
        // secret without encryption.
        n8n.configure(store, "n8n-shared-secret", encryptPayloads = true)
        val player = desk.addPlayer("000004321", "Hodan Ali")
        val out = repo.processBettingDeposit("sos", "4321", 50.0, "Shop", 7)
        assertTrue(out is N8nCallOutcome.Success && out.data.ok)
        val paid = row((out as N8nCallOutcome.Success).requestId)
        // The row keeps both ids the outcome returned, the 50 deposited, and the cashdesk balance
        // after the deposit, 950.
        assertEquals(listOf("SUCCESS", out.data.transactionId, out.data.operationId, 50.0, 950.0),
            listOf(paid.status, paid.transactionId, paid.operationId, paid.amount, paid.providerBalance))
        // addPlayer returns the desk's own player object, so its balance shows the 50 credit, and
        // the cashdesk dropped by the same 50.
        assertEquals(listOf(50.0, 950.0), listOf(player.balance, desk.cashdeskBalance))
        assertTrue(titles().any { it.contains("SOS Deposit") && it.contains("Completed") })
        val sent = n8n.received.last()
        // The last request the server saw was the deposit. It went out encrypted, with target
        // betting_deposit and the account in its padded nine-digit form.
        assertEquals(listOf(true, "betting_deposit", "000004321"), listOf(sent.encrypted, sent.body.getString("target"), sent.body.getString("user_account")))

        // 5555 is not a registered player, so the desk rejects the deposit. The unchanged 950
        // below shows that a rejected deposit moves no money.
        val rejected = repo.processBettingDeposit("sos", "5555", 50.0, "Shop", 7)
        assertEquals("BETTING_DEPOSIT_REJECTED", (rejected as N8nCallOutcome.Failure).code)
        assertEquals("FAILED", row(rejected.requestId).status)
        assertEquals(950.0, desk.cashdeskBalance, 0.0)
    }

    @Test fun withdrawalCodeIsPaidOnce() = runBlocking {
        desk.addPlayer("000004321", "Hodan Ali", balance = 100.0)
        val code = desk.addWithdrawalCode("000004321", 30.0)
        // The code is passed with spaces around it; success shows it is trimmed before it is sent.
        val out = repo.processBettingWithdrawal("sos", " $code ")
        assertTrue(out is N8nCallOutcome.Success && out.data.ok)
        val paid = row((out as N8nCallOutcome.Success).requestId)
        // The row records the player's name from the desk, the code itself as accountOrPhone, and
        // 1,030 as the cashdesk balance after taking in the 30.
        assertEquals(listOf("SUCCESS", 30.0, "Hodan Ali", code, 1_030.0),
            listOf(paid.status, paid.amount, paid.recipientName, paid.accountOrPhone, paid.providerBalance))
        assertTrue(titles().any { it.contains("SOS Withdraw") && it.contains("Completed") })

        // Presenting the same code again is rejected, and the cashdesk stays at 1,030, so a
        // withdrawal code pays out only once.
        val again = repo.processBettingWithdrawal("sos", code)
        assertEquals("BETTING_WITHDRAWAL_REJECTED", (again as N8nCallOutcome.Failure).code)
        assertEquals("FAILED", row(again.requestId).status)
        assertEquals(1_030.0, desk.cashdeskBalance, 0.0)
    }
}

/*
 * Exercises AccountCoordinator against an in-memory gateway: refusal when unconfigured or busy,
 * results from an older generation being dropped, cancellation, and reconciliation of uncertain
 * sign-ups. The fake gateway records each call, can hold calls on a CompletableDeferred and can
 * fail them with a chosen exception, so a test can start an operation, act while it waits, then
 * release it. runBlocking runs everything on one thread, so a launched operation reaches its held
 * call only through the yields in started.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.AccountError
import app.lorvezo.checkpoint01.account.AccountFailure
import app.lorvezo.checkpoint01.account.AccountGateway
import app.lorvezo.checkpoint01.account.AccountRoute
import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.BootstrapDecision
import app.lorvezo.checkpoint01.account.Credentials
import app.lorvezo.checkpoint01.account.LegalPresentation
import app.lorvezo.checkpoint01.account.RegistrationCommand
import app.lorvezo.checkpoint01.account.SessionMaterial
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The coordinator's guards: one operation at a time, stale generations dropped, uncertain sign-ups reconciled. */
class AccountCoordinatorTest {
    /** Each call waits on [hold] (completed ones pass straight through) and is recorded in [calls]. */
    private class FakeGateway : AccountGateway {
        /**
         * Starts already completed, so calls pass straight through; a test that swaps in a fresh
         * deferred holds only the calls made after the swap.
         */
        var hold = CompletableDeferred<Unit>().also { it.complete(Unit) }
        /**
         * Checked after the hold, so a failure set before release is thrown when the held call
         * resumes.
         */
        var failWith: Exception? = null
        val calls = mutableListOf<String>()
        /**
         * Each command is added before pass runs, so registrations that then fail are still
         * counted.
         */
        val registered = mutableListOf<Pair<RegistrationCommand, String>>()

        private suspend fun pass(call: String) {
            calls += call
            hold.await()
            failWith?.let { throw it }
        }

        /**
         * The decision is built first and pass runs in also, so a set failure throws instead of
         * returning the decision.
         */
        override suspend fun bootstrap(session: SessionMaterial) = BootstrapDecision(true, true, true, "actor").also { pass("bootstrap") }
        override suspend fun register(command: RegistrationCommand, emailRedirectTo: String) {
            registered += command to emailRedirectTo
            pass("register")
        }
        override suspend fun login(credentials: Credentials) = SessionMaterial("a", "r").also { pass("login") }
        /**
         * Returns the same session instance it was given, which matters because callers compare
         * sessions by identity.
         */
        override suspend fun refresh(session: SessionMaterial) = session.also { pass("refresh") }
        override suspend fun revoke(session: SessionMaterial) = pass("revoke")
        override suspend fun recover(email: String) = pass("recover")
    }

    /**
     * The same id fills commandId and attemptKey, and termsAccepted is the only consent value a
     * test varies.
     */
    private fun command(id: String, termsAccepted: Boolean = true) = RegistrationCommand(
        id, id, "Anna", "Rossi", "anna@lorvezo.test", "Segreta-1", 2010, 5, 10,
        LegalPresentation("terms-2", "privacy-2", "it-IT", "IT", "", termsAccepted, true),
    )

    /** Starts [block] and lets it run up to the gateway call it is held at. */
    private suspend fun CoroutineScope.started(block: suspend () -> Unit) = launch { block() }.also { repeat(3) { yield() } }

    @Test
    fun beginRefusesWithoutGatewayAndWhileBusy() = runBlocking {
        // Without a gateway the call does nothing but publish NOT_CONFIGURED in an otherwise
        // default state.
        val unconfigured = AccountCoordinator(null)
        unconfigured.recover("anna@lorvezo.test")
        assertEquals(AccountViewState(error = AccountError.NOT_CONFIGURED), unconfigured.state.value)

        val gateway = FakeGateway().apply { hold = CompletableDeferred() }
        val coordinator = AccountCoordinator(gateway)
        // recover is held inside the gateway, so the coordinator stays busy for the next steps.
        val first = started { coordinator.recover("anna@lorvezo.test") }
        assertTrue(coordinator.state.value.busy)
        // While busy, both the login and a second recover are refused silently: no gateway call,
        // no error, and busy stays set.
        coordinator.login(Credentials("anna@lorvezo.test", "x"), remember = false, legalConfirmed = false)
        coordinator.recover("other@lorvezo.test")
        assertEquals(listOf("recover"), gateway.calls)
        assertTrue(coordinator.state.value.busy)
        assertNull(coordinator.state.value.error)

        // Releasing the hold lets the first recover finish: busy clears and recoveryRequested is
        // set.
        gateway.hold.complete(Unit)
        first.join()
        assertFalse(coordinator.state.value.busy)
        assertTrue(coordinator.state.value.recoveryRequested)
    }

    @Test
    fun resultsOfAnOlderGenerationAreDropped() = runBlocking {
        val gateway = FakeGateway().apply { hold = CompletableDeferred() }
        val coordinator = AccountCoordinator(gateway)
        // A failure that lands after a newer operation started leaves that one's state alone.
        gateway.failWith = IOException("late")
        // This recover fails with IOException once released, but returnToLogin has already started
        // a newer generation, so the state stays the default AccountViewState.
        val recovering = started { coordinator.recover("anna@lorvezo.test") }
        coordinator.returnToLogin()
        gateway.hold.complete(Unit)
        recovering.join()
        assertEquals(AccountViewState(), coordinator.state.value)

        // So does a success: a sign-up answered after the user left for the form stays on the form.
        gateway.hold = CompletableDeferred(); gateway.failWith = null
        // A successful sign-up answered after showRegistration stays on REGISTRATION instead of
        // moving to EMAIL_PENDING.
        val registering = started { coordinator.register(command("00000000-0000-4000-8000-000000000001"), reconcile = false) }
        coordinator.showRegistration()
        gateway.hold.complete(Unit)
        registering.join()
        assertEquals(AccountViewState(route = AccountRoute.REGISTRATION), coordinator.state.value)
    }

    @Test
    fun cancellationEndsTheCurrentOperationOnly() = runBlocking {
        val gateway = FakeGateway().apply { hold = CompletableDeferred() }
        val coordinator = AccountCoordinator(gateway)
        // hold is still an uncompleted deferred here, so login waits in the gateway until it is
        // cancelled; the coordinator then shows UNAVAILABLE with busy cleared.
        val login = started { coordinator.login(Credentials("anna@lorvezo.test", "x"), remember = false, legalConfirmed = false) }
        login.cancel(); login.join()
        assertTrue(login.isCancelled)
        assertEquals(AccountViewState(error = AccountError.UNAVAILABLE), coordinator.state.value)

        // A cancellation arriving after a newer generation started changes nothing.
        val stale = started { coordinator.recover("anna@lorvezo.test") }
        // showRegistration starts a newer generation, so cancelling the older recover afterwards
        // leaves the REGISTRATION state untouched.
        coordinator.showRegistration()
        stale.cancel(); stale.join()
        assertEquals(AccountViewState(route = AccountRoute.REGISTRATION), coordinator.state.value)
    }

    @Test
    fun uncertainRegistrationIsOnlyReconciledWithTheSameCommand() = runBlocking {
        // A definite REGISTRATION_UNCERTAIN and a plain IOException are both reported as an
        // uncertain sign-up.
        for (failure in listOf(AccountFailure(AccountError.REGISTRATION_UNCERTAIN), IOException("reset"))) {
            val gateway = FakeGateway().apply { failWith = failure }
            val coordinator = AccountCoordinator(gateway)
            val first = command("00000000-0000-4000-8000-00000000000a")
            coordinator.register(first, reconcile = false)
            assertEquals(AccountError.REGISTRATION_UNCERTAIN, coordinator.state.value.error)
            assertFalse(coordinator.state.value.busy)

            // Nothing is sent again until a reconcile with the same command id.
            gateway.failWith = null
            // Neither a repeat without reconcile nor a reconcile with a different command id
            // reaches the gateway, so registered keeps its single entry and the error stays.
            coordinator.register(first, reconcile = false)
            coordinator.register(command("00000000-0000-4000-8000-00000000000b"), reconcile = true)
            assertEquals(1, gateway.registered.size)
            assertEquals(AccountError.REGISTRATION_UNCERTAIN, coordinator.state.value.error)

            // Only a reconcile with the same command sends it again: the same instance, redirected
            // to SIGNUP_RETURN, ending on EMAIL_PENDING.
            coordinator.register(first, reconcile = true)
            assertEquals(2, gateway.registered.size)
            assertSame(first, gateway.registered.last().first)
            assertEquals(AccountCoordinator.SIGNUP_RETURN, gateway.registered.last().second)
            assertEquals(AccountViewState(route = AccountRoute.EMAIL_PENDING), coordinator.state.value)
        }

        // A definite failure leaves nothing to reconcile; missing consent never reaches the gateway.
        val gateway = FakeGateway().apply { failWith = AccountFailure(AccountError.RATE_LIMITED, 60) }
        // RATE_LIMITED with 60 is a definite failure: its wait reaches retryAfterSeconds as 60 and
        // leaves nothing to reconcile.
        val coordinator = AccountCoordinator(gateway)
        coordinator.register(command("00000000-0000-4000-8000-00000000000c"), reconcile = false)
        assertEquals(AccountError.RATE_LIMITED, coordinator.state.value.error)
        assertEquals(60L, coordinator.state.value.retryAfterSeconds)
        gateway.failWith = null
        // Declined terms stop with LEGAL_REQUIRED before the gateway, so the same id then goes
        // through without reconcile, and registered ends with the c and d commands only.
        coordinator.register(command("00000000-0000-4000-8000-00000000000d", termsAccepted = false), reconcile = false)
        assertEquals(AccountError.LEGAL_REQUIRED, coordinator.state.value.error)
        coordinator.register(command("00000000-0000-4000-8000-00000000000d"), reconcile = false)
        assertEquals(AccountRoute.EMAIL_PENDING, coordinator.state.value.route)
        assertEquals(2, gateway.registered.size)
    }
}

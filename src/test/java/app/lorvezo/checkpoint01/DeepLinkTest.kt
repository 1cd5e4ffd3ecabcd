/*
 * Checks that MainActivity acts on only two auth deep links, each in one exact shape. Every test
 * launches the app through AppHost, gets past the notice to the login screen, feeds links with
 * host.link, and reads the controller's recoveryReturnSignal or signupReturnSignal to see whether
 * a link was taken.
 */
package app.lorvezo.checkpoint01

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** Which auth links MainActivity accepts: the recovery return and the sign-up confirmation, in their one exact form. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * Servers start and reset before each test, so mail left by an earlier test cannot make the
     * single() check below pass or fail.
     */
    @Before
    fun stub() {
        StubServers.start()
        StubServers.reset()
    }

    @get:Rule val host = AppHost()

    private fun startedOnLogin() = host.launch().apply {
        tap("notice-continue")
        waitFor("login-screen")
    }

    @Test
    fun recoveryLinkIsAcceptedOnlyWithExactlyOneCode() {
        val host = startedOnLogin()
        val address = "socio@lorvezo.test"
        host.type("email-input", address)
        host.tap("recover-action")
        var waited = 0
        // The mail arrives asynchronously, so this polls up to 100 times at 100 ms each, about ten
        // seconds; single() then fails on no mail or on more than one.
        while (StubServers.mailbox(address).isEmpty() && waited++ < 100) host.idle(100)
        val link = StubServers.mailbox(address).single()
        val base = "app.lorvezo.mobile://auth/password-recovery"
        assertTrue(link, link.startsWith("$base?code="))
        // Everything after the first "?code=" is taken as the code, so each rejected variant below
        // carries the real value.
        val code = link.substringAfter("?code=")

        // Each of these carries the live code, so accepting one would open the reset screen.
        for (ignored in listOf(
            "$base?code=$code&code=$code",
            "$base?code=$code&code=other",
            "$base?code=$code&next=home",
            "$base?code=$code#top",
            "app.lorvezo.mobile://auth:8443/password-recovery?code=$code",
            "app.lorvezo.mobile://auth/password-recovery/again?code=$code",
            "app.lorvezo.mobile://auth/signup-confirmed?code=$code",
            "https://auth/password-recovery?code=$code",
        )) {
            host.link(ignored)
            host.idle(300)
            assertFalse(ignored, host.controller.get().recoveryReturnSignal.pendingReset)
        }
        host.idle(1_000)
        assertFalse(host.controller.get().recoveryReturnSignal.pendingReset)
        assertTrue(host.shows("login-screen"))

        // The exact mailed link still opens the reset screen, which shows the code stayed valid
        // through every rejection above.
        host.link(link)
        host.waitFor("Imposta una nuova password")
        assertTrue(host.controller.get().recoveryReturnSignal.pendingReset)
    }

    @Test
    fun signupConfirmedLinkReturnsToLogin() {
        val host = startedOnLogin()
        host.tap("register-action")
        host.waitFor("registration-screen")
        // A port and an extra path segment are each ignored: pendingLogin stays false and
        // registration stays on screen.
        host.link("app.lorvezo.mobile://auth:1/signup-confirmed")
        host.link("app.lorvezo.mobile://auth/signup-confirmed/x")
        assertFalse(host.controller.get().signupReturnSignal.pendingLogin)
        host.idle(300)
        assertTrue(host.shows("registration-screen"))

        host.link("app.lorvezo.mobile://auth/signup-confirmed")
        // The exact link sets pendingLogin at once, and the flag clears again once the login
        // screen is shown.
        assertTrue(host.controller.get().signupReturnSignal.pendingLogin)
        host.waitFor("login-screen")
        assertFalse(host.controller.get().signupReturnSignal.pendingLogin)
    }
}

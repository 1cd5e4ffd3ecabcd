/*
 * Plays the account flows end to end through MainActivity, one per test: launch and first-run
 * notice, login, session restore and server-side check, registration, confirmation and recovery
 * links, and legal review. Each test drives the screens with AppHost, finding nodes by test tag,
 * exact text or content description. The stub servers play the backend and its mailbox, and are
 * reset before every test. The private helpers build on each other: start gets past the splash and
 * notice, logIn fills the form, and openRecovery reaches the new-password screen through the
 * mailed link. signOutEverywhere talks to the auth stub directly over HTTPS, outside the app.
 */
package app.lorvezo.checkpoint01

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** The account jobs, one test each, played through MainActivity against the stub servers. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A JUnit rule, so its after() closes the activity even when a test fails.
     */
    @get:Rule val host = AppHost()

    /**
     * Several tests rely on seeded state, such as a pending confirmation mail, so the stubs are
     * started and reset before every test.
     */
    @Before fun stub() { StubServers.start(); StubServers.reset() }

    @Test
    fun launchShowsSplashThenNoticeOnceThenLogin() {
        // The splash text comes first, and the notice must not be on screen at the same moment.
        host.launch().waitFor(SPLASH)
        assertFalse(host.shows("notice-continue"))
        // tap waits up to ten seconds for the notice, so the splash may still be up when this line
        // starts.
        host.tap("notice-continue")
        host.waitFor("login-screen")
        // After the notice is accepted it is gone for good, and the login form replaces it.
        assertFalse(host.shows("notice-continue"))
        // A restart keeps the stored data, and 300 ms of idling gives a wrongly repeated notice
        // time to appear before the last assertion.
        host.restart().waitFor("login-screen")
        host.idle(300)
        assertFalse(host.shows("notice-continue"))
    }

    @Test
    fun loginOpensClubDiscovery() {
        // The session checkbox on the form starts ticked, and a successful login lands on club
        // discovery.
        start().logIn("presidente", "Presidente-2026")
        host.waitFor("club-search-input")
        assertTrue(host.shows("Trova il tuo LorveZo"))
    }

    @Test
    fun rememberedSessionIsRestoredAfterRestart() {
        start().logIn("presidente", "Presidente-2026") // "Rimani collegato" starts ticked
        host.waitFor("club-search-input")
        host.restart()
        // Polls for up to 200 × 50 ms and fails at once if the login screen shows even briefly, so
        // a restored session must skip login entirely.
        repeat(200) {
            if (host.shows("club-search-input")) return
            assertFalse("login shown: ${host.texts()}", host.shows("login-screen"))
            host.idle(50)
        }
        // A zero timeout makes waitFor look once more and fail with the on-screen texts if
        // discovery never appeared.
        host.waitFor("club-search-input", 0)
    }

    @Test
    fun resumeChecksTheSessionWithTheServer() {
        start().logIn("nuovo", "Nuovo-2026")
        host.waitFor("club-search-input")
        // Ends every session of the user on the server, the app's included, while the app still
        // shows discovery.
        signOutEverywhere("nuovo@lorvezo.test", "Nuovo-2026")
        // Pausing and resuming is the only trigger, so returning to login proves the app re-checks
        // its session with the server on resume.
        host.resume()
        host.waitFor("login-screen")
    }

    @Test
    fun registerMailsConfirmationAndAwaitsIt() {
        start()
        host.tap("register-action")
        host.type("registration-firstname", "Luca")
        host.type("registration-lastname", "Bianchi")
        host.type("registration-email", "luca@lorvezo.test")
        host.tap("registration-birthdate")
        host.date("2000-05-15")
        host.type("registration-password", "Luca-2026")
        // Each legal link opens a dialog that must close again before the checkbox can be reached.
        for (link in listOf("registration-terms-link", "registration-privacy-link")) {
            host.tap(link)
            host.tap("Chiudi")
        }
        host.tap("registration-terms-checkbox")
        host.tap("registration-submit")
        // Submitting returns to the login screen and shows the confirmation prompt in place of the
        // discovery screen.
        host.waitFor("Controlla la tua email per confermare la registrazione.")
        assertTrue(host.shows("login-screen"))
        // The stub must have mailed the new address; the mailbox is empty until the registration
        // request reaches it.
        assertTrue(StubServers.mailbox("luca@lorvezo.test").isNotEmpty())
    }

    @Test
    fun signupConfirmationLinkReturnsToLoginAndAllowsLogin() {
        // attesa registered earlier; its confirmation link waits in the mailbox.
        start().logIn("attesa", "Attesa-2026")
        // An unconfirmed account is refused with the same message as a wrong password.
        host.waitFor(NOT_ADMITTED)
        // Follows the newest mailed link through its redirects into the app.
        host.mail("attesa@lorvezo.test")
        host.idle(300)
        // The confirmation link clears the earlier error, and the same credentials then succeed.
        assertFalse(host.shows(NOT_ADMITTED))
        logIn("attesa", "Attesa-2026")
        host.waitFor("club-search-input")
    }

    @Test
    fun recoveryLinkSetsNewPassword() {
        openRecovery("nuovo@lorvezo.test")
        // The new-password fields carry no tags, so they are reached by position, top to bottom.
        host.field(1, "Nuovo-2027")
        host.field(2, "Nuovo-2027")
        // After the update the app asks for an explicit login rather than signing the user in.
        host.tap("Conferma")
        host.waitFor("Password aggiornata. Accedi esplicitamente.")
        host.tap("Chiudi")
        logIn("nuovo", "Nuovo-2027")
        host.waitFor("club-search-input")
    }

    @Test
    fun cancelledRecoveryKeepsOldPassword() {
        openRecovery("nuovo@lorvezo.test")
        // Leaving the new-password screen without confirming must leave the old password working.
        host.tap("Torna ad Accedi")
        host.waitFor("login-screen")
        logIn("nuovo", "Nuovo-2026")
        host.waitFor("club-search-input")
    }

    @Test
    fun updatedTermsAreReviewedBeforeDiscovery() {
        start().logIn("termini", "Termini-2026")
        // An account whose terms changed meets the review screen before discovery.
        host.waitFor("review-legal-confirmation")
        // Logging out from the review screen records nothing, so the review comes back on the next
        // login, where it is ticked and confirmed.
        host.tap("Esci")
        logIn("termini", "Termini-2026")
        host.tap("review-legal-confirmation")
        host.tap("review-confirm")
        host.waitFor("club-search-input")
    }

    @Test
    fun privacyNoticeIsShownBeforeDiscovery() {
        start().logIn("informativa", "Informativa-2026")
        // This account sees the documents notice first, and Continua leads on to discovery.
        host.waitFor("Documenti LorveZo")
        host.tap("Continua")
        host.waitFor("club-search-input")
    }

    /** Launches past the splash and the first-run notice to the login form. */
    private fun start(): AccountJobsTest {
        // tap waits for the notice, which covers the time the splash is shown.
        host.launch().tap("notice-continue")
        return this
    }

    private fun logIn(user: String, password: String) {
        // All seed accounts share one mail domain, so only the user part is passed in.
        host.type("email-input", "$user@lorvezo.test")
        host.type("password-input", password)
        host.tap("sign-in-action")
    }

    /** Asks recovery for [email], follows the mailed link and waits for the new-password screen. */
    private fun openRecovery(email: String) {
        start()
        host.type("email-input", email)
        // The recovery request answers with a dialog that must be closed before the mailbox is
        // read.
        host.tap("recover-action")
        host.tap("Chiudi")
        host.mail(email)
        host.waitFor("Imposta una nuova password")
    }

    /** Signs [email] in on another device and logs out of all its sessions there. */
    private fun signOutEverywhere(email: String, password: String) {
        // Sends one JSON POST to the auth stub, with a bearer header only when a token is given,
        // and fails on any status outside 200 to 299.
        fun post(path: String, token: String?, body: String): String {
            val c = URL("https://lorvezolocalstub0001.supabase.co/auth/v1/$path").openConnection() as HttpsURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("apikey", "sb_publishable_lorvezo_local_stub")
            c.setRequestProperty("Content-Type", "application/json")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.outputStream.use { it.write(body.toByteArray()) }
            // Fails with the path and status, so a refused grant or logout shows which call broke.
            check(c.responseCode in 200..299) { "$path answered ${c.responseCode}" }
            return c.inputStream.use { it.readBytes().decodeToString() }
        }
        // A password grant signs the user in on a second client and yields its own tokens.
        val tokens = post("token?grant_type=password", null, """{"email":"$email","password":"$password"}""")
        // The access token is cut from the reply with a regex, and a global-scope logout with it
        // ends all of the user's sessions, the app's included.
        post("logout?scope=global", Regex("\"access_token\":\"([^\"]+)\"").find(tokens)!!.groupValues[1], "{}")
    }

    private companion object {
        /**
         * The shared message for wrong credentials, which an unconfirmed account also receives.
         */
        const val NOT_ADMITTED = "Email o password non corrette."
        const val SPLASH = "LorveZo. La tua sede. La tua casa."
    }
}

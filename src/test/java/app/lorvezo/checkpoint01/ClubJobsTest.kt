/*
 * Plays the signed-in club flows through the real screens against the stub servers: search,
 * choosing a club, requests, the club home and its tabs, sync, president drafts, logout and the
 * exit confirmation. Each test starts fresh through signIn, which launches, passes the notice and
 * logs in as a seed user. choose then searches a city and opens a result by its tag, and pick
 * fills date-time fields through the platform dialogs. The result tags are made from club ids, and
 * the same rule and per-test stub reset apply as in the account tests.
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

/** The club jobs, signed in, through the real screens against the stub servers. */
@RunWith(RobolectricTestRunner::class)
class ClubJobsTest {
    /**
     * A search result's tag is the fixed prefix followed by the club id.
     */
    private val milano = "club-result-c1b00000-0000-4000-8000-000000000001"
    private val bergamo = "club-result-c1b00000-0000-4000-8000-000000000002"
    private val torino = "club-result-c1b00000-0000-4000-8000-000000000003"

    @get:Rule val host = AppHost()

    @Before fun stub() { StubServers.start(); StubServers.reset() }

    /** Launches the app fresh and signs in as the seed user [name] (password "Name-2026"). */
    private fun signIn(name: String) = host.launch().apply {
        tap("notice-continue")
        type("email-input", "$name@lorvezo.test")
        // Seed passwords are the name with its first letter capitalised and a fixed suffix
        // appended, so each name gives its own password.
        type("password-input", name.replaceFirstChar { it.uppercase() } + "-2026")
        tap("sign-in-action")
    }

    private fun AppHost.choose(query: String, result: String) {
        // tap waits for the result tag, so the search reply may still be on its way when tap is
        // called.
        type("club-search-input", query)
        tap("club-search-action")
        tap(result)
    }

    /** Sets a date-time field through the platform date and time pickers. */
    private fun AppHost.pick(field: String, day: Int, hour: Int) {
        tap(field)
        // The day is zero-padded, so 9 becomes "09", and hour 20 becomes "20:00".
        date("2027-02-%02d".format(day))
        time("%02d:00".format(hour))
    }

    @Test
    fun clubSearch() {
        val app = signIn("nuovo")
        // The first search is sent with the search button, the second with the keyboard action, so
        // both ways are covered.
        app.type("club-search-input", "Milano")
        app.tap("club-search-action")
        app.waitFor(milano)
        // A city search returns only that city's clubs.
        assertFalse(app.shows(bergamo))
        app.type("club-search-input", "Palermo")
        app.ime("club-search-input")
        // A city with no club shows the empty-state node.
        app.waitFor("club-search-empty")
    }

    @Test
    fun chooseClubWithoutRole() {
        val app = signIn("nuovo")
        app.choose("Torino", torino)
        app.waitFor("selected-club-screen")
        // The chosen club's name and city both show, and a user with no role there is offered both
        // ways in.
        assertTrue(app.shows("Inter Club Torino Crocetta") && app.shows("Torino"))
        assertTrue(app.shows("enter-president") && app.shows("enter-member"))
    }

    @Test
    fun membershipRequestAndPresidentClaim() {
        val app = signIn("nuovo")
        app.choose("Torino", torino)
        app.tap("Entra come socio")
        // Asking to join leaves a pending membership, not a membership.
        app.waitFor("member-pending")
        // The refreshed entry still reads the pending request from the service.
        app.tap("Aggiorna stato")
        app.waitFor("club-refresh")
        assertTrue(app.shows("member-pending"))
        // Back to search, then a president claim on a different club.
        app.tap("club-choice-back")
        app.choose("Bergamo", bergamo)
        app.tap("enter-president")
        app.waitFor("Richiesta Presidente inviata all’Owner.")
        // Once the claim is sent, the president option is no longer offered for that club.
        assertFalse(app.shows("enter-president"))
        app.tap("Torna alla ricerca")
        app.waitFor("club-discovery-screen")
    }

    @Test
    fun clubHomeTabsRefreshRestartAndChange() {
        val app = signIn("socio")
        app.choose("Bergamo", bergamo)
        // A member opening their club lands on its home, and each bottom tab shows its own
        // content.
        app.waitFor("lorvezo-canonical-home")
        app.tap("home-nav-eventi")
        app.waitFor("Prossimi")
        app.tap("home-nav-notizie")
        app.waitFor("news-feed-0")
        app.tap("home-nav-club")
        app.waitFor("Socio del Club")
        app.tap("Aggiorna dati Club")
        // After the refresh the member label must still be there once it settles.
        app.idle(300)
        app.waitFor("Socio del Club")
        // The chosen club is remembered: a new process reopens its home.
        app.restart()
        app.waitFor("lorvezo-canonical-home")
        app.tap("home-nav-club")
        // Changing club returns to discovery.
        app.tap("Cambia Club")
        app.waitFor("club-discovery-screen")
    }

    @Test
    fun footballSync() {
        val app = signIn("socio")
        app.choose("Bergamo", bergamo)
        app.tap("home-next-match")
        // The sync action must leave a generation time on screen, and the standings tab must then
        // list a rival team from the synced data.
        app.tap("Controlla aggiornamenti calcistici")
        app.waitFor("football-generated-at")
        app.tap("home-calendar-classifica")
        app.waitFor("Juventus")
    }

    @Test
    fun clubSnapshotSync() {
        val app = signIn("socio")
        app.choose("Bergamo", bergamo)
        app.tap("home-nav-club")
        // The read status and its refresh control stay only until the club reader answers.
        for (i in 0 until 200) if (app.shows("club-snapshot-read-status")) app.idle(50)
        // After waiting up to 200 × 50 ms for the read status to go, its refresh control must be
        // gone too.
        assertFalse(app.shows("Aggiorna fotografia Club"))
        app.tap("home-nav-eventi")
        // The events tab then shows an event from the club reader's reply.
        app.waitFor("Aperitivo del Club")
    }

    @Test
    fun presidentDrafts() {
        val app = signIn("presidente")
        app.choose("Milano", milano)
        // The existing draft opens first, then the test goes back home and creates a new one.
        app.tap("Gestione eventi Presidente")
        app.tap("president-edit-event")
        app.waitFor("Assemblea dei soci")
        app.tap("Torna alla Home")
        app.tap("Gestione eventi Presidente")
        app.tap("president-new-event")
        app.type("president-field-titolo", "Serata quiz")
        app.type("president-field-descrizione", "Domande sulla storia nerazzurra.")
        // Start and end fall on the same day, three hours apart.
        app.pick("president-date-inizio-evento", 10, 20)
        app.pick("president-date-fine-evento", 10, 23)
        app.tap("president-save-draft")
        // Saving a draft confirms it by title and says it is not yet published.
        app.waitFor("Bozza \"Serata quiz\" salvata. Non è ancora pubblicata.")
        app.tap("Gestione eventi Presidente")
        app.tap("president-edit-event")
        app.waitFor("Serata quiz")
        // Opens the seeded draft by its id and renames it.
        app.tap("president-draft-e0e00000-0000-4000-8000-000000000015")
        app.type("president-field-titolo", "Assemblea straordinaria")
        app.tap("president-save-draft")
        app.waitFor("Bozza \"Assemblea straordinaria\" salvata. Non è ancora pubblicata.")
        app.tap("Gestione eventi Presidente")
        app.tap("president-edit-event")
        app.waitFor("Assemblea straordinaria")
        // The old title must be gone, so the save updated the draft in place and didn't add a
        // copy.
        assertFalse(app.shows("Assemblea dei soci"))
    }

    @Test
    fun logoutForgetsSession() {
        val app = signIn("nuovo")
        // Logging out from discovery returns to the login form.
        app.tap("club-logout")
        app.waitFor("sign-in-action")
        // After a restart the form is still there, so the session was forgotten and not just
        // hidden.
        app.restart()
        app.waitFor("sign-in-action")
    }

    @Test
    fun exitConfirmation() {
        val app = signIn("socio")
        app.choose("Bergamo", bergamo)
        app.tap("home-nav-notizie")
        // Back from a tab other than the first goes to the home tab, not to the exit prompt.
        app.back()
        app.waitFor("home-next-match")
        // Back on the home tab asks for confirmation; answering no must close the prompt and keep
        // the activity running.
        app.back()
        app.tap("exit-no")
        assertFalse(app.shows("exit-yes") || app.controller.get().isFinishing)
        app.back()
        // Answering yes finishes the activity.
        app.tap("exit-yes")
        assertTrue(app.controller.get().isFinishing)
    }
}

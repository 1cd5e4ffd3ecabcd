/*
 * Tests the app's decoders and HTTP clients without screens: each valid body must decode, and each
 * single-edit variant must be refused. Bodies come from the seed file or from maps, and with edits
 * one dotted path of a JSON body. CannedBackend answers every request with one status, body and
 * Retry-After, all of which a test can change between calls, and counts the calls. thrown and
 * errorOf run a suspend block; refusesAll accepts any throwable, while errorOf checks one
 * AccountError code. Call counts taken before and after show which inputs are refused before any
 * request is sent.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.*
import app.lorvezo.checkpoint01.account.AccountError.*
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.json
import stubs.jsonObject

/** The seed's football snapshot, a body the football reader serves. */
internal val seedFootball: String = json(jsonObject(File("stubs/seed.json").readText())!!["football_snapshot"])
/**
 * Club ids from the seed, used as the asked-for id and the expected echo.
 */
internal const val NAVIGLI_CLUB = "c1b00000-0000-4000-8000-000000000001"
internal const val BERGAMO_CLUB = "c1b00000-0000-4000-8000-000000000002"
/**
 * A marker compared by identity, so no JSON value, null included, can be mistaken for removal.
 */
internal val GONE = Any()

/** [this] JSON object with the value at a dotted [path] (list indexes as numbers) set, or removed with [GONE]. */
@Suppress("UNCHECKED_CAST")
internal fun String.with(path: String, value: Any?): String {
    // The body is parsed into collections that with changes in place before writing it back out.
    val root = checkNotNull(jsonObject(this))
    val keys = path.split('.')
    var node: Any? = root
    // Walks every key but the last, with numeric segments used as list indexes:
    // "inter_calendar.0.score" walks root["inter_calendar"][0] and then works on "score" there.
    for (k in keys.dropLast(1)) node = if (node is List<*>) node[k.toInt()] else (node as Map<*, *>)[k]
    when {
        // When the parent is a list, the last segment sets that index.
        node is MutableList<*> -> (node as MutableList<Any?>)[keys.last().toInt()] = value
        // Removal first checks the key exists and fails with the path, so a mistyped removal can't
        // leave a body that is still valid.
        value === GONE -> (node as MutableMap<String, Any?>).let { check(keys.last() in it) { path }; it.remove(keys.last()) }
        else -> (node as MutableMap<String, Any?>)[keys.last()] = value
    }
    // An edit with a key that isn't there adds it, which the extra-key cases rely on.
    return json(root)
}

/** A club reader body for [NAVIGLI_CLUB]: one PUBLISHED event (also next_event) and one CANCELLED. */
internal val clubEvent = linkedMapOf(
    "id" to "e0e00000-0000-4000-8000-000000000012", "title" to "Supercoppa in sede", "description" to "",
    "start_at" to "2026-12-19T19:30:00+01:00", "end_at" to "2026-12-19T22:30:00+01:00", "status" to "PUBLISHED",
)
/**
 * A copy, so clubEvent keeps its own id and status.
 */
private val cancelledEvent = LinkedHashMap(clubEvent).apply { put("id", "e0e00000-0000-4000-8000-000000000014"); put("status", "CANCELLED") }
/**
 * A body the club reader would serve: both events are listed, and next_event repeats the published
 * one.
 */
internal val clubSnapshotBody = json(
    linkedMapOf(
        "schema" to "lorvezo-club-snapshot-v1", "club_id" to NAVIGLI_CLUB,
        "content" to linkedMapOf(
            "club" to linkedMapOf("id" to NAVIGLI_CLUB, "name" to "Inter Club Milano Navigli", "city" to "Milano", "country_code" to "IT", "status" to "ACTIVE"),
            "events" to listOf(clubEvent, cancelledEvent), "next_event" to clubEvent, "venue_notice" to null,
        ),
    ),
)

/** What [block] threw, or null. */
internal fun thrown(block: suspend () -> Any?): Throwable? = try { runBlocking { block() }; null } catch (e: Throwable) { e }
/**
 * Only an AccountFailure gives a code; success and any other throwable both give null, so an
 * assertEquals against a code fails on them.
 */
internal fun errorOf(block: suspend () -> Any?): AccountError? = (thrown(block) as? AccountFailure)?.code

/** A backend that answers every call with one canned reply. */
internal class CannedBackend(var status: Int = 200, var json: String = "{}", var retryAfter: String? = null) : LegalHttpsTransport {
    /**
     * Tests read this before and after a call, and an unchanged count shows the client refused the
     * input without a request.
     */
    var calls = 0
    /**
     * Every argument is ignored, so the same reply answers every method and path.
     */
    override suspend fun request(method: String, path: String, bearer: String?, body: String?): LegalWireReply {
        calls++
        return LegalWireReply(status, json, retryAfter)
    }
}

/** The decoders refuse wrong shapes: each case starts from a valid body and breaks one thing. */
@RunWith(RobolectricTestRunner::class)
class DecodersTest {
    /**
     * One session for every client call; CannedBackend never reads the bearer.
     */
    private val session = SessionMaterial("at-" + "0".repeat(40), "rt")

    /**
     * Each case's name is the assertion message, so a body that decodes reports which edit it
     * survived.
     */
    private fun refusesAll(cases: Map<String, String>, decode: suspend (String) -> Any?) =
        cases.forEach { (why, body) -> assertNotNull(why, thrown { decode(body) }) }

    @Test
    fun bootstrapParserAndReplyChecks() {
        val actor = "a0a00000-0000-4000-8000-000000000001"
        // Nests n empty arrays: deep(2) is "[[]]".
        fun deep(n: Int) = "[".repeat(n) + "]".repeat(n)
        // The note holds a JSON escape for tab, and the body nests arrays 16 deep, the most a
        // valid body may have here.
        val ok = """{"actor_id":"$actor","next_step":"CLUB_DISCOVERY","note":"a\tb","n":10,"deep":${deep(16)}}"""
        // Trailing whitespace after the object is accepted.
        assertEquals(actor, BootstrapResponseDecoder.decode(200, "$ok \r\n").actorId)
        val bad = mapOf(
            "duplicate key" to "{\"n\":1," + ok.drop(1),
            "depth 17" to ok.replace(deep(16), deep(17)),
            "raw control char" to ok.replace("a\\tb", "a\tb"),
            "trailing garbage" to "$ok{}",
            "array root" to "[$ok]",
            "leading zero" to ok.replace(":10", ":010"),
            "unterminated" to ok.dropLast(2),
            "over 32 KiB" to ok.replace("a\\tb", "x".repeat(32_800)),
            "token key" to ok.replace("\"note\"", "\"refresh_token\""),
            "200 with code" to ok.replace("\"note\"", "\"code\""),
            "uppercase actor" to ok.replace("a0a0", "A0A0"),
            "other step" to ok.replace("CLUB_DISCOVERY", "HOME"),
        )
        // Every broken body must end as UNAVAILABLE, the same code for each case.
        bad.forEach { (why, body) -> assertEquals(why, UNAVAILABLE, errorOf { BootstrapResponseDecoder.decode(200, body) }) }
        val error = """{"code":"FORBIDDEN","retryable":false,"reference_id":"r1","message_key":"k"}"""
        // A non-200 reply is decoded as an error body, and its code is passed on.
        assertEquals("FORBIDDEN", BootstrapResponseDecoder.decode(403, error).errorCode)
        // Without message_key, or with an extra session key, the error body is refused as well.
        assertEquals(UNAVAILABLE, errorOf { BootstrapResponseDecoder.decode(403, error.with("message_key", GONE)) })
        assertEquals(UNAVAILABLE, errorOf { BootstrapResponseDecoder.decode(403, error.with("session", "s")) })
    }

    @Test
    fun footballSnapshotShape() {
        val f = seedFootball
        // The seed snapshot decodes with its next match and its results, in the order the test
        // lists them.
        val snapshot = FootballSnapshotDecoder.decode(f)
        assertEquals("sc-2026-sf-int-mil", snapshot.next?.id)
        assertEquals(listOf("sa-2026-15-gen-int", "cl-2026-md6-bay-int", "sa-2026-13-int-nap"), snapshot.results.map { it.id })
        // Only the first standing's rank changes, to 9, and the ranks come back in ascending
        // order, so the decoder sorts standings by rank.
        assertEquals(listOf(2, 3, 4, 5, 6, 9), FootballSnapshotDecoder.decode(f.with("competition_data.serie_a.standings.0.rank", 9)).standings.map { it.rank })
        // A missing next-match id leaves next null, and a match without a score has a null home
        // score.
        assertNull(FootballSnapshotDecoder.decode(f.with("next_inter_match_id", GONE)).next)
        assertNull(FootballSnapshotDecoder.decode(f.with("inter_calendar.0.score", GONE)).calendar[0].homeScore)
        // Each case breaks one field of the seed snapshot, and the decoder must throw.
        refusesAll(
            mapOf(
                "schema" to f.with("schema", "lorvezo-football-snapshot-v2"),
                "generated date" to f.with("generated_at_utc", "2026-12-15"),
                "fifth competition" to f.with("competition_data.europa_league", mapOf("matches" to listOf(mapOf("id" to "x")))),
                "missing competition" to f.with("competition_data.supercoppa", GONE),
                "competition without matches" to f.with("competition_data.coppa_italia.matches", emptyList<Any>()),
                "incomplete" to f.with("quality.complete_competitions", 3),
                "simulated" to f.with("quality.simulated_records", true),
                "empty calendar" to f.with("inter_calendar", emptyList<Any>()),
                "duplicate match id" to f.with("inter_calendar.1.id", "sa-2026-13-int-nap"),
                "unknown competition" to f.with("inter_calendar.0.competition", "europa_league"),
                "confirmed without kickoff" to f.with("inter_calendar.4.kickoff_confirmed", true),
                "kickoff form" to f.with("inter_calendar.3.kickoff_utc", "2026-12-19 19:00"),
                "half score" to f.with("inter_calendar.0.score.away", GONE),
                "negative score" to f.with("inter_calendar.0.score.home", -1),
                "unknown next match" to f.with("next_inter_match_id", "sa-2099-01-int-xyz"),
                "duplicate rank" to f.with("competition_data.serie_a.standings.1.rank", 1),
                "rank zero" to f.with("competition_data.serie_a.standings.0.rank", 0),
                "no standings" to f.with("competition_data.serie_a.standings", emptyList<Any>()),
            ),
        ) { FootballSnapshotDecoder.decode(it) }
    }

    @Test
    fun clubSnapshotShape() {
        val body = clubSnapshotBody
        // The tag is the body's SHA-256 in double quotes.
        fun tag(text: String) = "\"${legalSha256(text)}\""
        // A weak "W/" tag is accepted for the same body.
        val snapshot = ClubSnapshotDecoder.decode(body, NAVIGLI_CLUB, "W/" + tag(body))
        // The stored etag drops the "W/" prefix, and a decode from a body records status 200.
        assertEquals(listOf("Inter Club Milano Navigli", clubEvent["id"], tag(body), 200), listOf(snapshot.name, snapshot.nextEvent?.id, snapshot.etag, snapshot.lastHttpStatus))
        // A null next_event decodes, with the tag recomputed for the edited body, since the tag
        // must match that exact text.
        assertNull(ClubSnapshotDecoder.decode(body.with("content.next_event", null), NAVIGLI_CLUB, tag(body.with("content.next_event", null))).nextEvent)
        // A body with a space added, an uppercase hash and a different asked-for club are each
        // refused.
        assertNotNull("etag of another body", thrown { ClubSnapshotDecoder.decode(body, NAVIGLI_CLUB, tag("$body ")) })
        assertNotNull("uppercase etag", thrown { ClubSnapshotDecoder.decode(body, NAVIGLI_CLUB, tag(body).uppercase()) })
        assertNotNull("other club asked", thrown { ClubSnapshotDecoder.decode(body, BERGAMO_CLUB, tag(body)) })
        // Each case is checked against its own body's tag, so only the edit can be the cause.
        refusesAll(
            mapOf(
                "schema" to body.with("schema", "lorvezo-club-snapshot-v2"),
                "extra root key" to body.with("extra", 1),
                "venue notice set" to body.with("content.venue_notice", mapOf("text" to "Sede chiusa")),
                "venue notice missing" to body.with("content.venue_notice", GONE),
                "club id" to body.with("content.club.id", BERGAMO_CLUB),
                "club inactive" to body.with("content.club.status", "SUSPENDED"),
                "club extra key" to body.with("content.club.logo", "x"),
                "event extra key" to body.with("content.events.1.location", "Sede"),
                "event status" to body.with("content.events.1.status", "DRAFT"),
                "event time" to body.with("content.events.1.start_at", "2026-12-19"),
                "duplicate event" to body.with("content.events.1.id", clubEvent["id"]),
                "next differs from its event" to body.with("content.next_event.title", "Altro"),
                "next not published" to body.with("content.next_event", cancelledEvent),
            ),
        ) { ClubSnapshotDecoder.decode(it, NAVIGLI_CLUB, tag(it)) }
    }

    @Test
    fun legalDocumentsAndReplies() {
        val terms = "d0c00000-0000-4000-8000-000000000102"
        val privacy = "d0c00000-0000-4000-8000-000000000202"
        // Builds a document whose sha256 is the hash of its own content.
        fun doc(type: String, id: String) = linkedMapOf(
            "type" to type, "locale" to "it-IT", "jurisdiction" to "IT", "id" to id, "version" to "2026.2",
            "sha256" to legalSha256("Testo $type"), "content" to "Testo $type",
        )
        val body = json(linkedMapOf("admission" to "DRAFT_FOR_PRIVATE_DEVELOPMENT", "documents" to linkedMapOf("TERMS" to doc("TERMS", terms), "PRIVACY_NOTICE" to doc("PRIVACY_NOTICE", privacy))))
        // Every call returns this body until wire.json changes.
        val wire = CannedBackend(json = body)
        val client = LegalHttpClient(wire)
        // The sign-up documents come back as terms and privacy, by id.
        assertEquals(listOf(terms, privacy), runBlocking { client.signupDocuments() }.let { listOf(it.terms.id, it.privacy.id) })
        // Each broken document set must end as LEGAL_REQUIRED.
        mapOf(
            "hash not of content" to body.with("documents.TERMS.sha256", legalSha256("altro")),
            "same ids" to body.with("documents.PRIVACY_NOTICE.id", terms),
            "locale" to body.with("documents.TERMS.locale", "en-US"),
            "token key" to body.with("access_token", "x"),
        ).forEach { (why, text) -> wire.json = text; assertEquals(why, LEGAL_REQUIRED, errorOf { client.signupDocuments() }) }
        // The same documents body, with the status and notice flag a current-status reply carries.
        val status = body.with("status", "CURRENT").with("notice_presentation_required", false)
        wire.json = status
        assertEquals(LegalGateStatus.CURRENT, runBlocking { client.current(session) }.status)
        // A reply that also carries session data is refused as UNAVAILABLE.
        wire.json = status.with("session", mapOf("id" to "s"))
        assertEquals(UNAVAILABLE, errorOf { client.current(session) })
        // Maps a status and code pair to an error code; 401 with a FORBIDDEN code matches neither
        // 401 case and ends as UNAVAILABLE.
        val mapped = listOf(401 to "AUTHENTICATION_REQUIRED", 403 to "FORBIDDEN", 409 to "IDEMPOTENCY_KEY_REUSE_CONFLICT", 401 to "FORBIDDEN").map { (s, c) ->
            wire.status = s; wire.json = """{"code":"$c"}"""; errorOf { client.current(session) }
        }
        assertEquals(listOf(INVALID_CREDENTIALS, IDENTITY_DENIED, LEGAL_UNCERTAIN, UNAVAILABLE), mapped)
        val calls = wire.calls
        // A token with a line break is refused as INVALID_CREDENTIALS, and the unchanged call
        // count shows no request was sent.
        assertEquals(INVALID_CREDENTIALS, errorOf { client.current(SessionMaterial("at\nX-Other: 1", "rt")) })
        assertEquals(calls, wire.calls)
        wire.status = 200
        // An accept reply naming a document other than the one accepted.
        wire.json = """{"evidence_id":"$terms","replayed":false,"outcome":"ALREADY_RECORDED","document_id":"$privacy"}"""
        val text = LegalText(terms, "2026.2", legalSha256("Testo TERMS"), "Testo TERMS")
        // A reply about a different document leaves the outcome uncertain.
        assertEquals(LEGAL_UNCERTAIN, errorOf { client.accept(session, terms, text) })
        // Once the reply names the accepted document, the accept succeeds.
        wire.json = wire.json.with("document_id", terms)
        assertNull(thrown { client.accept(session, terms, text) })
    }

    @Test
    fun discoveryAndOnboardingReplies() {
        val wire = CannedBackend(json = """{"clubs":[{"club_id":"$NAVIGLI_CLUB","display_name":"Inter Club Milano Navigli","locality":""}]}""")
        // The client is given the query encoder to use.
        val discovery = ClubDiscoveryClient(wire) { URLEncoder.encode(it, "UTF-8") }
        // A one-club reply decodes to that club's id.
        assertEquals(NAVIGLI_CLUB, runBlocking { discovery.search(session, "Navigli") }.single().id)
        val one = wire.json
        // Each broken body must throw, with wire.json set inside the block before the search.
        refusesAll(
            mapOf(
                "extra root key" to one.with("next", null),
                "extra club key" to one.with("clubs.0.city", "Milano"),
                "uppercase id" to one.replace("c1b0", "C1B0"),
                "blank name" to one.with("clubs.0.display_name", " "),
                "51 clubs" to one.with("clubs", List(51) { (jsonObject(one)!!["clubs"] as List<*>)[0] }),
            ),
        ) { wire.json = it; discovery.search(session, "Navigli") }
        // Puts back the valid body that the refusal cases overwrote.
        wire.json = one
        // For discovery, 401 maps to INVALID_CREDENTIALS, 403 to IDENTITY_DENIED and 500 to
        // UNAVAILABLE.
        assertEquals(listOf(INVALID_CREDENTIALS, IDENTITY_DENIED, UNAVAILABLE), listOf(401, 403, 500).map { wire.status = it; errorOf { discovery.search(session, "Navigli") } })
        val calls = wire.calls
        // A query with a line break or over 160 characters is refused before any request.
        assertNotNull(thrown { discovery.search(session, "Navigli\n") })
        assertNotNull(thrown { discovery.search(session, "x".repeat(161)) })
        assertEquals(calls, wire.calls)

        val onboarding = RealClubOnboardingClient(wire)
        val entry = """{"club_id":"$NAVIGLI_CLUB","display_name":"Inter Club Milano Navigli","locality":"Milano","president_available":false,"claim_status":"APPROVED","membership_status":"NONE","member_request_status":"NONE","home_role":"PRESIDENT"}"""
        // The status is set back to 200, since the status mapping above left it at 500.
        wire.status = 200; wire.json = entry
        // A well-formed entry decodes, and its home role comes back as given.
        assertEquals("PRESIDENT", runBlocking { onboarding.entry(session, NAVIGLI_CLUB) }.homeRole)
        // Each broken entry must throw, including one that echoes a different club.
        refusesAll(
            mapOf(
                "other club echoed" to entry.with("club_id", BERGAMO_CLUB),
                "extra key" to entry.with("revision", 1),
                "role" to entry.with("home_role", "ADMIN"),
                "blank locality" to entry.with("locality", ""),
            ),
        ) { wire.json = it; onboarding.entry(session, NAVIGLI_CLUB) }
        wire.json = entry
        // For an entry load, 401 means SESSION_EXPIRED, not the INVALID_CREDENTIALS that discovery
        // gives.
        assertEquals(
            listOf(SESSION_EXPIRED, IDENTITY_DENIED, PRECONDITION_FAILED, UNAVAILABLE),
            listOf(401, 403, 409, 500).map { wire.status = it; errorOf { onboarding.entry(session, NAVIGLI_CLUB) } },
        )
        // A truncated body ends as UNAVAILABLE.
        wire.status = 200; wire.json = "{"
        assertEquals(UNAVAILABLE, errorOf { onboarding.entry(session, NAVIGLI_CLUB) })
        val home = """{"club_id":"$NAVIGLI_CLUB","home_role":"SOCIO","revision":7,"content":{},"updated_at":"2026-12-10T18:30:00Z"}"""
        wire.json = home
        // The revision comes back as a Long, here 7L.
        assertEquals(7L, runBlocking { onboarding.home(session, NAVIGLI_CLUB) }.revision)
        // A fractional revision, a zero revision and a NONE role are each refused.
        refusesAll(mapOf("fraction" to home.replace(":7", ":7.5"), "zero" to home.with("revision", 0), "role" to home.with("home_role", "NONE"))) {
            wire.json = it; onboarding.home(session, NAVIGLI_CLUB)
        }
        wire.json = """{"status":"APPROVED"}"""
        // A 200 reply with an APPROVED status is refused for a member request.
        assertNotNull(thrown { onboarding.requestSocio(session, NAVIGLI_CLUB) })
        // A transport that suspends until cancelled.
        val hanging = RealClubOnboardingClient(object : LegalHttpsTransport {
            override suspend fun request(method: String, path: String, bearer: String?, body: String?): LegalWireReply = awaitCancellation()
        })
        // A cancelled entry load ends as cancelled, not as an UNAVAILABLE failure.
        assertNull(thrown { withTimeoutOrNull(50) { hanging.entry(session, NAVIGLI_CLUB) } })
    }

    @Test
    fun registrationErrorMapping() {
        val key = "b0b00000-0000-4000-8000-000000000001"
        // The store always hands back the same attempt and keeps the last one written, so the test
        // can read whether registration marked it confirmed.
        val store = object : RegistrationAttemptStore {
            // The attempt starts unconfirmed.
            var stored = RegistrationAttempt(key, false)
            override fun getOrCreate(newKey: () -> String) = stored
            override fun beginHumanAttempt(newKey: () -> String) = stored
            override fun write(attempt: RegistrationAttempt) { stored = attempt }
            override fun read() = stored
        }
        val wire = CannedBackend()
        val https = object : RegistrationHttpsTransport {
            // Passes the idempotency key in CannedBackend's bearer slot, which it ignores.
            override suspend fun request(method: String, path: String, idempotencyKey: String?, body: String) = wire.request(method, path, idempotencyKey, body)
        }
        val client = RegistrationHttpClient(https, store)
        val legal = LegalPresentation("d0c00000-0000-4000-8000-000000000102", "d0c00000-0000-4000-8000-000000000202", "it-IT", "IT", "age", true, true)
        val command = RegistrationCommand(key, key, "Mario", "Rossi", "mario@lorvezo.test", "Mario-2026!", 1990, 5, 17, legal)
        // Sets status, body and Retry-After for one call and returns the failure, or null on
        // success.
        fun reply(status: Int, json: String, retryAfter: String? = null): AccountFailure? {
            wire.status = status; wire.json = json; wire.retryAfter = retryAfter
            return thrown { client.register(command, "app.lorvezo.mobile://auth/signup-confirmed") } as AccountFailure?
        }
        val error = """{"code":"RATE_LIMITED","retryable":true,"reference_id":"$key","message_key":"error.rate_limited"}"""
        // A 429 with matching body and header values, both 30, gives RATE_LIMITED with 30 seconds.
        val limited = reply(429, error.with("retry_after", 30), "30")
        assertEquals(RATE_LIMITED to 30L, limited?.code to limited?.retryAfterSeconds)
        // Without a body value, the header alone gives the wait.
        assertEquals(12L, reply(429, error, "12")?.retryAfterSeconds)
        // Each malformed or unexpected reply here must end as REGISTRATION_UNCERTAIN.
        mapOf(
            "header and body differ" to reply(429, error.with("retry_after", 31), "30"),
            "fractional body" to reply(429, error.with("retry_after", 1.5)),
            "header not a number" to reply(429, error, "soon"),
            "no message key" to reply(429, error.with("message_key", GONE), "30"),
            "reference not a UUID" to reply(400, error.with("reference_id", "r1").with("code", "INVALID_ARGUMENT")),
            "reconciliation" to reply(409, error.with("code", "PRECONDITION_FAILED").with("retryable", false).with("reason_code", "REGISTRATION_RECONCILIATION_REQUIRED")),
            "unknown code" to reply(409, error.with("code", "TEAPOT")),
            "not JSON" to reply(503, "<html>"),
            "202 extra key" to reply(202, """{"status":"CONFIRMATION_PENDING","message_key":"registration.confirmation_pending","user_id":"u"}"""),
        ).forEach { (why, failed) -> assertEquals(why, REGISTRATION_UNCERTAIN, failed?.code) }
        // Known codes map to their own errors: 400 INVALID_ARGUMENT, the idempotency conflict, 409
        // PRECONDITION_FAILED and 503 DEPENDENCY_UNAVAILABLE.
        assertEquals(
            listOf(INVALID_INPUT, IDEMPOTENCY_CONFLICT, PRECONDITION_FAILED, UNAVAILABLE),
            listOf(400 to "INVALID_ARGUMENT", 409 to "IDEMPOTENCY_KEY_REUSE_CONFLICT", 409 to "PRECONDITION_FAILED", 503 to "DEPENDENCY_UNAVAILABLE")
                .map { (s, c) -> reply(s, error.with("code", c))?.code },
        )
        // No reply so far has marked the attempt confirmed.
        assertFalse(store.stored.confirmed)
        // A 202 with exactly the pending status and message key succeeds and writes the attempt
        // back as confirmed.
        assertNull(reply(202, """{"status":"CONFIRMATION_PENDING","message_key":"registration.confirmation_pending"}"""))
        assertTrue(store.stored.confirmed)
    }
}

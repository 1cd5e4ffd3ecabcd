/*
 * Tests that the Android HTTPS transports refuse any request outside their allow-lists, reject bad
 * origins and limits when they are built, and accept only JSON replies within the byte cap without
 * following redirects. The origins, timeouts, reply cap and publishable key all come from the
 * app's runtime JSON asset. backendTransport builds the backend transport the way the app does,
 * but its connection factory adds every URI it opens to a caller's list, so a test can count real
 * connections. signIn gets a session from the auth stub through that same transport class with
 * provider set. Before each test, the stub servers are started and then reset.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountError.UNAVAILABLE
import app.lorvezo.checkpoint01.account.AndroidClubSnapshotHttpsTransport
import app.lorvezo.checkpoint01.account.AndroidFootballHttpsTransport
import app.lorvezo.checkpoint01.account.AndroidRegistrationHttpsTransport
import app.lorvezo.checkpoint01.account.FootballWireReply
import app.lorvezo.checkpoint01.account.SessionMaterial
import app.lorvezo.checkpoint01.account.legalSha256
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers
import stubs.jsonObject

/** The app's runtime config: the origins and limits the transports are built with. */
internal val runtime = checkNotNull(jsonObject(File("src/main/assets/lorvezo-runtime.json").readText()))
/**
 * The same host shape the auth stub answers, so auth calls in these tests go to the stub.
 */
internal val authOrigin = "https://${runtime["auth_project_ref"]}.supabase.co"
/**
 * The cast assumes the JSON parser returns whole numbers as Long; toInt would wrap a value beyond
 * the Int range.
 */
internal fun setting(name: String) = (runtime[name] as Long).toInt()

/** The backend transport as the app builds it, recording each connection it opens in [opened]. */
internal fun backendTransport(
    origin: String = runtime["backend_origin"] as String,
    max: Int = setting("max_response_bytes"),
    provider: Boolean = false,
    opened: MutableList<URI> = mutableListOf(),
) = AndroidRegistrationHttpsTransport(
    origin, setting("connect_timeout_ms"), setting("request_timeout_ms"), max, provider,
    runtime["auth_publishable_key"] as String,
) { opened += it; it.toURL().openConnection() as HttpsURLConnection }

/** Signs a seed user in at the stub's auth origin (password "<User>-2026"). */
internal fun signIn(user: String): SessionMaterial {
    val body = """{"email":"$user@lorvezo.test","password":"${user.replaceFirstChar(Char::uppercase)}-2026"}"""
    // The auth origin needs provider = true; runBlocking is used because exchange suspends.
    val reply = runBlocking { backendTransport(authOrigin, provider = true).exchange("POST", "/auth/v1/token?grant_type=password", body = body) }
    // The test fails here if the reply is not a JSON object.
    val tokens = checkNotNull(jsonObject(reply.json))
    return SessionMaterial(tokens["access_token"] as String, tokens["refresh_token"] as String)
}

/** The transports' allow-lists, origin checks and reply limits. */
@RunWith(RobolectricTestRunner::class)
class TransportsTest {
    /**
     * start comes before reset, so each test begins against running servers.
     */
    @Before fun stub() { StubServers.start(); StubServers.reset() }

    @Test
    fun backendSendsOnlyAllowListedRequests() {
        // Both transports below share this list, so its size counts the connections either of them
        // opens.
        val opened = mutableListOf<URI>()
        val t = backendTransport(opened = opened)
        val auth = backendTransport(authOrigin, provider = true, opened = opened)
        val token = signIn("presidente").accessToken
        // One allowed call proves the route works and opens exactly one connection; every refused
        // call below must leave that count at 1.
        assertEquals(200, runBlocking { t.exchange("GET", "/v1/self/legal/status", bearerToken = token) }.status)
        assertEquals(1, opened.size)
        // A UUID-shaped value, so the "bearer route with a key" case fails only because a key is
        // sent on a bearer route.
        val key = "b0b00000-0000-4000-8000-000000000001"
        // Each refused call is keyed by its reason, and the reason becomes the assertion message,
        // so a failure names the case.
        val refused = mapOf<String, suspend () -> Any>(
            "unknown path" to { t.exchange("GET", "/v1/admin/users", bearerToken = token) },
            "other method" to { t.exchange("DELETE", "/v1/legal/documents") },
            "GET with body" to { t.exchange("GET", "/v1/legal/documents", body = "{}") },
            "registration key not a UUID" to { t.exchange("POST", "/v1/registrations", "KEY-1", "{}") },
            "bearer route without bearer" to { t.exchange("GET", "/v1/self/legal/status") },
            "bearer with a space" to { t.exchange("GET", "/v1/self/legal/status", bearerToken = "a b") },
            "bearer route with a key" to { t.exchange("POST", "/v1/session/bootstrap", key, bearerToken = token) },
            "second query parameter" to { t.exchange("GET", "/v1/clubs?query=a&limit=500", bearerToken = token) },
            "unknown club route" to { t.exchange("GET", "/v1/clubs/$NAVIGLI_CLUB/members", bearerToken = token) },
            "claim with a body" to { t.exchange("POST", "/v1/clubs/$NAVIGLI_CLUB/president-claims", body = """{"x":1}""", bearerToken = token) },
            "backend path on auth" to { auth.exchange("GET", "/v1/legal/documents") },
            "other grant" to { auth.exchange("POST", "/auth/v1/token?grant_type=client_credentials", body = "{}") },
            "logout without bearer" to { auth.exchange("POST", "/auth/v1/logout?scope=local") },
            "draft events without columns" to { auth.exchange("GET", "/rest/v1/platform_events?club_id=eq.$NAVIGLI_CLUB&status=eq.DRAFT", bearerToken = token) },
        )
        // Every case must fail with UNAVAILABLE, whether it goes to the backend origin or the auth
        // origin.
        refused.forEach { (why, call) -> assertEquals(why, UNAVAILABLE, errorOf { call() }) }
        // A key with the sb_secret_ prefix in place of a publishable one must be refused as well.
        val secretKey = AndroidRegistrationHttpsTransport(authOrigin, 5000, 15000, 1000, true, "sb_secret_x")
        assertEquals(UNAVAILABLE, errorOf { secretKey.exchange("POST", "/auth/v1/token?grant_type=password", body = "{}") })
        // The count is still 1, so none of the refused calls through t or auth opened a
        // connection. The refusal happens before connecting.
        assertEquals(1, opened.size)
        // Plain http, a path, user info and a query each make the backend origin fail at
        // construction.
        listOf("http://localhost", "https://localhost/api", "https://u@localhost", "https://localhost?x=1").forEach {
            assertNotNull(it, thrown { backendTransport(it) })
        }
        // 1,048,577 is one byte over 1 MiB, so a cap above that fails at construction.
        assertNotNull(thrown { backendTransport(max = 1_048_577) })
    }

    @Test
    fun backendRepliesNeedJsonWithinTheCapAndNoRedirect() {
        // hits counts the requests that reach the server; answer is swapped by serve before each
        // check.
        var hits = 0
        var answer: (HttpExchange) -> Unit = {}
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(stubTls())
        // The exchange is closed after every answer, so each request ends even when answer writes
        // nothing.
        server.createContext("/") { hits++; answer(it); it.close() }
        server.start()
        try {
            // body.length is used as the content length, which equals the byte count only because
            // every body here is ASCII.
            fun serve(status: Int, body: String, type: String = "application/json", headers: Map<String, String> = emptyMap()) {
                answer = { ex ->
                    headers.forEach(ex.responseHeaders::set)
                    ex.responseHeaders.set("Content-Type", type)
                    ex.sendResponseHeaders(status, body.length.toLong())
                    ex.responseBody.write(body.toByteArray())
                }
            }
            val origin = "https://localhost:${server.address.port}"
            fun documents(max: Int = 1000) = runBlocking { backendTransport(origin, max).exchange("GET", "/v1/legal/documents") }
            // The wrapper adds 10 characters to the 990 x's, so the body is exactly 1000 bytes. It
            // passes with a cap of 1000 and fails with 999, which shows the cap is inclusive.
            val full = """{"pad":"${"x".repeat(990)}"}"""
            serve(200, full)
            assertEquals(full, documents(max = 1000).json)
            assertEquals(UNAVAILABLE, errorOf { documents(max = 999) })
            // A 200 reply with a non-JSON content type is refused even though its body is valid
            // JSON.
            serve(200, full, type = "text/plain")
            assertEquals(UNAVAILABLE, errorOf { documents() })
            // A 429 reply comes back as a reply, not a thrown error, and the Retry-After value is
            // exposed.
            serve(429, """{"code":"RATE_LIMITED"}""", headers = mapOf("Retry-After" to "30"))
            assertEquals(429 to "30", documents().let { it.status to it.retryAfter })
            serve(302, "{}", headers = mapOf("Location" to "$origin/v1/legal/documents"))
            // hits is reset so that only the redirect call is counted.
            hits = 0
            assertEquals(UNAVAILABLE, errorOf { documents() })
            // One hit means the Location header was not followed, even though it points to the
            // same origin.
            assertEquals(1, hits)
        } finally {
            // stop(0) shuts the server down at once, even if an assertion failed.
            server.stop(0)
        }
    }

    @Test
    fun readersKeepToTheirOriginAndMembers() {
        val football = runtime["football_reader_origin"] as String
        val club = runtime["club_reader_origin"] as String
        // Plain http, an explicit port 443, a path, user info and two hosts other than the
        // configured one must all fail at construction.
        listOf("http://localhost", "https://localhost:443", "https://localhost/v1", "https://u@localhost", "https://r.run.app", "https://b.r2.cloudflarestorage.com")
            .forEach { assertNotNull(it, thrown { AndroidFootballHttpsTransport(it, 5000, 15000) }) }
        // A request timeout below the connect timeout (4999 against 5000) fails at construction.
        assertNotNull(thrown { AndroidFootballHttpsTransport(football, 5000, 4999) })
        // A different host, plain http, a port, a path, a subdomain and an appended suffix are all
        // refused, so the club reader's host must match exactly.
        listOf("https://localhost", "http://lorvezo-club-read.local.workers.dev", "https://lorvezo-club-read.local.workers.dev:443", "https://lorvezo-club-read.local.workers.dev/v1", "https://x.lorvezo-club-read.local.workers.dev", "https://lorvezo-club-read.local.workers.dev.test")
            .forEach { assertNotNull(it, thrown { AndroidClubSnapshotHttpsTransport(it, 5000, 15000) }) }

        val session = signIn("presidente")
        val footballReader = AndroidFootballHttpsTransport(football, setting("connect_timeout_ms"), setting("request_timeout_ms"))
        val reply = runBlocking { footballReader.current(session, NAVIGLI_CLUB, null) }
        assertEquals(200 to seedFootball, reply.status to reply.body)
        assertNotNull(reply.etag)
        // A club the user has no access to gives 403, and both other reply fields are null.
        assertEquals(FootballWireReply(403, null, null), runBlocking { footballReader.current(session, BERGAMO_CLUB, null) })
        // A token of ordinary form that no sign-in returned gets a 401 from the server.
        assertEquals(401, runBlocking { footballReader.current(SessionMaterial("at-" + "0".repeat(40), "rt"), NAVIGLI_CLUB, null) }.status)
        // These calls are expected to throw, not return a status: a token of the form "short" and
        // a club id in upper case.
        assertNotNull(thrown { footballReader.current(SessionMaterial("short", "rt"), NAVIGLI_CLUB, null) })
        assertNotNull(thrown { footballReader.current(session, NAVIGLI_CLUB.uppercase(), null) })

        val clubReader = AndroidClubSnapshotHttpsTransport(club, setting("connect_timeout_ms"), setting("request_timeout_ms"))
        val snapshot = runBlocking { clubReader.current(session, NAVIGLI_CLUB, null) }
        // The ETag must be the quoted legalSha256 of the reply body.
        assertEquals(200 to "\"${legalSha256(snapshot.body!!)}\"", snapshot.status to snapshot.etag)
        assertEquals(403, runBlocking { clubReader.current(session, BERGAMO_CLUB, null) }.status)
        // A token holding CR LF must make the call throw rather than be sent as a header.
        assertNotNull(thrown { clubReader.current(SessionMaterial("at\r\n" + "0".repeat(40), "rt"), NAVIGLI_CLUB, null) })
    }

    /** Serves with the stub's certificate, which the test JVM trusts. */
    private fun stubTls(): SSLContext {
        // The password must match the one the PKCS12 file at target/stub-keystore.p12 was written
        // with.
        val password = "lorvezo-stub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/stub-keystore.p12").use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Only key managers are supplied; the null trust managers and random source leave those to
        // the JSSE defaults.
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}

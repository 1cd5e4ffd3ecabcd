/*
 * Tests when RealFootballClient and RealClubSnapshotClient send an ETag and accept a 304. In the
 * first two tests the transport is an object that returns the mutable next reply and records in
 * sent the etag each request carried. Every step therefore sets next, calls synchronize, and
 * checks both the result and the tag that went out. The football client keeps its body per actor
 * in AndroidFootballCacheStore, while the club client is handed the previous snapshot. The last
 * test sends both clients to the StubServers reader origins.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AndroidClubSnapshotHttpsTransport
import app.lorvezo.checkpoint01.account.AndroidFootballCacheStore
import app.lorvezo.checkpoint01.account.AndroidFootballHttpsTransport
import app.lorvezo.checkpoint01.account.ClubReadFailure
import app.lorvezo.checkpoint01.account.ClubReadFailureCode
import app.lorvezo.checkpoint01.account.ClubSnapshotReadTransport
import app.lorvezo.checkpoint01.account.ClubWireReply
import app.lorvezo.checkpoint01.account.FootballCacheValue
import app.lorvezo.checkpoint01.account.FootballReadFailure
import app.lorvezo.checkpoint01.account.FootballReadFailureCode
import app.lorvezo.checkpoint01.account.FootballReadTransport
import app.lorvezo.checkpoint01.account.FootballWireReply
import app.lorvezo.checkpoint01.account.RealClubSnapshotClient
import app.lorvezo.checkpoint01.account.RealFootballClient
import app.lorvezo.checkpoint01.account.SessionMaterial
import app.lorvezo.checkpoint01.account.legalSha256
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServers

/** ETags and 304s: a cached body is offered for revalidation only where the rules allow it. */
@RunWith(RobolectricTestRunner::class)
class EtagTest {
    @Before fun stub() { StubServers.start(); StubServers.reset() }

    private val session = SessionMaterial("at-" + "0".repeat(40), "rt")
    private val actor = "a0a00000-0000-4000-8000-000000000001"

    /**
     * Reduces a failure to its stage code so assertions compare only that; a throwable of another
     * type gives null.
     */
    private fun footballStage(block: suspend () -> Any?) = (thrown(block) as? FootballReadFailure)?.stage
    private fun clubStage(block: suspend () -> Any?) = (thrown(block) as? ClubReadFailure)?.stage

    @Test
    fun footballRevalidatesOnlyADecodableCacheWithItsOwnTag() {
        val cache = AndroidFootballCacheStore(RuntimeEnvironment.getApplication())
        val sent = mutableListOf<String?>()
        var next = FootballWireReply(200, "W/\"v1\"", seedFootball)
        val client = RealFootballClient(object : FootballReadTransport {
            override suspend fun current(session: SessionMaterial, clubId: String, etag: String?) = next.also { sent += etag }
        }, cache)
        fun sync(actorId: String = actor) = runBlocking { client.synchronize(session, NAVIGLI_CLUB, actorId) }
        val first = sync()
        // The cache stores the strong form: W/"v1" is kept as "v1".
        assertEquals(FootballCacheValue("\"v1\"", seedFootball), cache.read(actor))
        // A 304 carrying the stored tag, strong or weak, returns the same result as the first
        // sync.
        next = FootballWireReply(304, "\"v1\"", null)
        assertEquals(first, sync())
        next = FootballWireReply(304, "W/\"v1\"", null)
        assertEquals(first, sync())
        // A 304 naming "v2" cannot be served from the cached v1 body, so it fails as
        // REVALIDATION_304.
        next = FootballWireReply(304, "\"v2\"", null)
        assertEquals(FootballReadFailureCode.REVALIDATION_304, footballStage { sync() })
        // Only the first request was unconditional; the next three offered the stored strong tag.
        assertEquals(listOf(null, "\"v1\"", "\"v1\"", "\"v1\""), sent)
        // Another actor has no cache of its own: the request is unconditional, so a 304 is refused.
        next = FootballWireReply(304, "\"v1\"", null)
        assertEquals(FootballReadFailureCode.REVALIDATION_304, footballStage { sync("a0a00000-0000-4000-8000-000000000002") })
        assertEquals(null, sent.last())
        // A cached body that no longer decodes is not offered either.
        cache.write(actor, FootballCacheValue("\"v1\"", "{}"))
        assertEquals(FootballReadFailureCode.REVALIDATION_304, footballStage { sync() })
        assertEquals(null, sent.last())
        // A fresh body that fails to decode, or comes without a tag, leaves the cache alone.
        next = FootballWireReply(200, "\"v3\"", seedFootball.with("schema", "other"))
        // A 200 whose body has schema "other" fails as DECODER and is not cached.
        assertEquals(FootballReadFailureCode.DECODER, footballStage { sync() })
        next = FootballWireReply(200, null, seedFootball)
        // A 200 without a tag still returns the decoded body, equal to the first result, but the
        // cache check after it shows nothing was written.
        assertEquals(first, sync())
        assertEquals(FootballCacheValue("\"v1\"", "{}"), cache.read(actor))
        next = FootballWireReply(502, null, null)
        // A 502 maps to HTTP_SERVER.
        assertEquals(FootballReadFailureCode.HTTP_SERVER, footballStage { sync() })
    }

    @Test
    fun clubSnapshotRevalidatesOnlyTheSameClubsBodyHash() {
        // The club tag is the quoted legalSha256 of the body, so a reply's tag can be matched
        // against the body it came with.
        val tag = "\"${legalSha256(clubSnapshotBody)}\""
        val sent = mutableListOf<String?>()
        var next = ClubWireReply(200, tag, clubSnapshotBody)
        val client = RealClubSnapshotClient(object : ClubSnapshotReadTransport {
            override suspend fun current(session: SessionMaterial, clubId: String, etag: String?) = next.also { sent += etag }
        })
        // A null previous snapshot makes the request unconditional.
        val first = runBlocking { client.synchronize(session, NAVIGLI_CLUB, null) }
        assertEquals(200 to tag, first.lastHttpStatus to first.etag)
        next = ClubWireReply(304, "W/$tag", null)
        // A weak 304 with the same hash returns the previous snapshot with only lastHttpStatus
        // changed to 304.
        assertEquals(first.copy(lastHttpStatus = 304), runBlocking { client.synchronize(session, NAVIGLI_CLUB, first) })
        // A 304 naming another hash is refused.
        next = ClubWireReply(304, "\"${"0".repeat(64)}\"", null)
        assertEquals(ClubReadFailureCode.REVALIDATION_304, clubStage { client.synchronize(session, NAVIGLI_CLUB, first) })
        next = ClubWireReply(304, tag, null)
        // The previous snapshot belongs to NAVIGLI_CLUB, so for BERGAMO_CLUB no tag is offered and
        // the 304 is refused; a previous snapshot whose own etag is weak is not offered either.
        assertEquals(ClubReadFailureCode.REVALIDATION_304, clubStage { client.synchronize(session, BERGAMO_CLUB, first) })
        assertEquals(ClubReadFailureCode.REVALIDATION_304, clubStage { client.synchronize(session, NAVIGLI_CLUB, first.copy(etag = "W/$tag")) })
        // Tags offered: none, the stored tag twice, then none for the other club and none for the
        // weak stored tag.
        assertEquals(listOf(null, tag, tag, null, null), sent)
        // A body one trailing space longer than the one the tag hashes is refused as DECODER.
        next = ClubWireReply(200, tag, "$clubSnapshotBody ")
        assertEquals(ClubReadFailureCode.DECODER, clubStage { client.synchronize(session, NAVIGLI_CLUB, null) })
        next = ClubWireReply(200, null, clubSnapshotBody)
        // Unlike football, a club 200 without a tag is an error, INVALID_ETAG.
        assertEquals(ClubReadFailureCode.INVALID_ETAG, clubStage { client.synchronize(session, NAVIGLI_CLUB, null) })
        next = ClubWireReply(503, null, null)
        // A 503 fails as HTTP_SERVER even when a previous snapshot is offered.
        assertEquals(ClubReadFailureCode.HTTP_SERVER, clubStage { client.synchronize(session, NAVIGLI_CLUB, first) })
    }

    @Test
    fun readersAnswer304ThroughTheStub() {
        // A real sign-in gives the session; the timeouts and reader origins come from the app's
        // own settings and runtime.
        val session = signIn("presidente")
        val connect = setting("connect_timeout_ms")
        val deadline = setting("request_timeout_ms")
        val statuses = mutableListOf<Int>()
        val footballReader = AndroidFootballHttpsTransport(runtime["football_reader_origin"] as String, connect, deadline)
        val football = RealFootballClient(object : FootballReadTransport {
            override suspend fun current(session: SessionMaterial, clubId: String, etag: String?) =
                footballReader.current(session, clubId, etag).also { statuses += it.status }
        }, AndroidFootballCacheStore(RuntimeEnvironment.getApplication()))
        val first = runBlocking { football.synchronize(session, NAVIGLI_CLUB, actor) }
        assertEquals(first, runBlocking { football.synchronize(session, NAVIGLI_CLUB, actor) })
        // The second football sync offered the cached tag and the server answered 304, yet the
        // result equals the first.
        assertEquals(listOf(200, 304), statuses)
        val club = RealClubSnapshotClient(AndroidClubSnapshotHttpsTransport(runtime["club_reader_origin"] as String, connect, deadline))
        val snapshot = runBlocking { club.synchronize(session, NAVIGLI_CLUB, null) }
        // The club reader likewise answers 304 when handed the previous snapshot, leaving only
        // lastHttpStatus different.
        assertEquals(snapshot.copy(lastHttpStatus = 304), runBlocking { club.synchronize(session, NAVIGLI_CLUB, snapshot) })
    }
}

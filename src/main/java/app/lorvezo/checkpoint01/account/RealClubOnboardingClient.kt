/*
 * Talks to the club onboarding endpoints through the HTTPS transport: it reads a club's entry
 * state, files president claims and membership requests, and reads the club home view. Each public
 * method checks clubId against UUID_PATTERN, then calls send, which turns transport exceptions and
 * HTTP status codes into AccountFailure and decodes a 2xx body into a map. The caller then checks
 * that map strictly for exact key sets, value types and allowed status strings. A mismatch throws
 * IllegalArgumentException from require or IllegalStateException from error, not AccountFailure.
 * The transport is the only state held.
 */
package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException

class RealClubOnboardingClient(
    private val transport: LegalHttpsTransport,
) : ClubOnboardingGateway {
    override suspend fun entry(session: SessionMaterial, clubId: String): ClubEntryView {
        // Only an id matching UUID_PATTERN is put into the request path.
        require(clubId.matches(UUID_PATTERN))
        val reply = send(session, "GET", "/v1/clubs/$clubId/entry", null)
        // The key set must match exactly. One extra or missing key fails the whole reply, even
        // when every expected field is valid.
        require(
            reply.keys ==
                setOf(
                    "club_id",
                    "display_name",
                    "locality",
                    "president_available",
                    "claim_status",
                    "membership_status",
                    "member_request_status",
                    "home_role",
                ),
        )
        val id = reply["club_id"] as? String ?: error("club id")
        val name = reply["display_name"] as? String ?: error("club name")
        val locality = reply["locality"] as? String ?: error("club location")
        val available = reply["president_available"] as? Boolean ?: error("president status")
        val claim = reply["claim_status"] as? String ?: error("claim status")
        val membership = reply["membership_status"] as? String ?: error("membership status")
        val memberRequest = reply["member_request_status"] as? String ?: error("request status")
        val role = reply["home_role"] as? String ?: error("home role")
        // The echoed id must equal the requested one, so a reply about a different club is
        // rejected.
        require(id == clubId && name.isNotBlank() && locality.isNotBlank())
        require(role in setOf("NONE", "PRESIDENT", "SOCIO"))
        require(claim in setOf("NONE", "PENDING_OWNER_REVIEW", "APPROVED", "REJECTED", "CANCELLED"))
        require(
            membership in
                setOf("NONE", "REQUESTED", "ACTIVE", "SUSPENDED", "LAPSED", "ENDED", "VOIDED"),
        )
        require(memberRequest in setOf("NONE", "PENDING", "APPROVED", "REJECTED", "WITHDRAWN"))
        return ClubEntryView(
            club = DiscoveryClub(id, name, locality),
            presidentAvailable = available,
            claimStatus = claim,
            membershipStatus = membership,
            memberRequestStatus = memberRequest,
            homeRole = role,
        )
    }

    override suspend fun requestPresident(session: SessionMaterial, clubId: String) {
        require(clubId.matches(UUID_PATTERN))
        val reply = send(session, "POST", "/v1/clubs/$clubId/president-claims", "{}")
        // A successful reply with any other status, for example APPROVED, fails through require
        // rather than as an AccountFailure.
        require(reply["status"] == "PENDING_OWNER_REVIEW")
    }

    override suspend fun requestSocio(session: SessionMaterial, clubId: String) {
        require(clubId.matches(UUID_PATTERN))
        val reply = send(session, "POST", "/v1/clubs/$clubId/membership-requests", "{}")
        // Same check as for president claims, but a membership request must come back as PENDING.
        require(reply["status"] == "PENDING")
    }

    override suspend fun home(session: SessionMaterial, clubId: String): ClubHomeView {
        require(clubId.matches(UUID_PATTERN))
        val reply = send(session, "GET", "/v1/clubs/$clubId/home/view", null)
        require(reply.keys == setOf("club_id", "home_role", "revision", "content", "updated_at"))
        require(reply["club_id"] == clubId)
        val role = reply["home_role"] as? String ?: error("home role")
        require(role in setOf("PRESIDENT", "SOCIO"))
        // The revision arrives as a NumberToken, and its raw text is parsed. Text such as "1.5" or
        // a value beyond Long range gives null and then error.
        val revision = (reply["revision"] as? BootstrapResponseDecoder.NumberToken)?.raw?.toLongOrNull()
            ?: error("home revision")
        // Zero or negative revisions are rejected even though they parse.
        require(revision > 0)
        val content = reply["content"] as? Map<*, *> ?: error("home content")
        return ClubHomeView(clubId, role, revision, content)
    }

    private suspend fun send(
        session: SessionMaterial,
        method: String,
        path: String,
        body: String?,
    ): Map<*, *> {
        val reply =
            try {
                // AccountFailure raised by the transport and cancellation pass through unchanged.
                // Any other exception becomes UNAVAILABLE.
                transport.request(method, path, session.accessToken, body)
            } catch (denial: AccountFailure) {
                throw denial
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                throw AccountFailure(AccountError.UNAVAILABLE)
            }
        // Only these three codes get specific errors. Anything else falls to the range check
        // below, so 404 or 500 both become UNAVAILABLE.
        when (reply.status) {
            401 -> throw AccountFailure(AccountError.SESSION_EXPIRED)
            403 -> throw AccountFailure(AccountError.IDENTITY_DENIED)
            409 -> throw AccountFailure(AccountError.PRECONDITION_FAILED)
        }
        if (reply.status !in 200..299) throw AccountFailure(AccountError.UNAVAILABLE)
        return try {
            // Any decoder exception, including one for a body the decoder refuses, is reported as
            // UNAVAILABLE.
            BootstrapResponseDecoder.objectValue(reply.json, 131_072)
        } catch (_: Exception) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
    }
}

/*
 * Lists, creates and updates a club's draft events over two HTTPS transports: backend handles
 * create, and provider handles paged listing, patching and read-back. Every call goes through
 * request, which maps thrown errors and non-2xx statuses to AccountFailure. Replies pass through
 * decodeList and parseDraft, which reject any row from another club, not in DRAFT, with a non-UUID
 * id or with a blank title.
 */
package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException

class RealPresidentEventsClient(
    private val backend: LegalHttpsTransport,
    private val provider: LegalHttpsTransport,
) : PresidentEventsGateway {
    /**
     * Builds a JSON object with trimmed title and description and the time strings as given, each
     * name and value escaped by registrationJsonString.
     */
    private fun fields(command: PresidentEventCommand): String = listOf(
        "title" to command.title.trim(),
        "description" to command.description.trim(),
        "starts_at" to command.startsAt,
        "ends_at" to command.endsAt,
    ).joinToString(prefix = "{", postfix = "}", separator = ",") { (name, value) ->
        registrationJsonString(name) + ":" + registrationJsonString(value)
    }

    private suspend fun request(
        transport: LegalHttpsTransport,
        method: String,
        path: String,
        session: SessionMaterial,
        body: String?,
    ): LegalWireReply {
        val reply = try {
            transport.request(method, path, session.accessToken, body)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
        // 2xx passes through; 401, 403 and 409 get specific errors, and every other status is
        // UNAVAILABLE.
        when (reply.status) {
            401 -> throw AccountFailure(AccountError.SESSION_EXPIRED)
            403 -> throw AccountFailure(AccountError.IDENTITY_DENIED)
            409 -> throw AccountFailure(AccountError.PRECONDITION_FAILED)
            !in 200..299 -> throw AccountFailure(AccountError.UNAVAILABLE)
        }
        return reply
    }

    private fun parseDraft(value: Any?, clubId: String): PresidentEventDraft {
        // A missing key or a non-string value fails the cast below and becomes UNAVAILABLE.
        val map = value as? Map<*, *> ?: throw AccountFailure(AccountError.UNAVAILABLE)
        return try {
            PresidentEventDraft(
                map["id"] as String,
                map["club_id"] as String,
                map["title"] as String,
                map["description"] as String,
                map["starts_at"] as String,
                map["ends_at"] as String,
                map["status"] as String,
            )
        } catch (_: Exception) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }.also {
            // A row that casts cleanly still fails unless it matches the requested club and is a
            // valid DRAFT.
            if (
                !UUID_PATTERN.matches(it.id) ||
                it.clubId != clubId ||
                it.status != "DRAFT" ||
                it.title.isBlank()
            ) {
                throw AccountFailure(AccountError.UNAVAILABLE)
            }
        }
    }

    private fun decodeList(json: String, clubId: String): List<PresidentEventDraft> = try {
        // The array is decoded with a limit of 1048576; one bad row fails the whole list.
        BootstrapResponseDecoder.arrayValue(json, 1048576).map {
            parseDraft(it, clubId)
        }
    } catch (failure: AccountFailure) {
        throw failure
    } catch (_: Exception) {
        throw AccountFailure(AccountError.UNAVAILABLE)
    }

    override suspend fun drafts(
        session: SessionMaterial,
        clubId: String,
    ): List<PresidentEventDraft> {
        require(UUID_PATTERN.matches(clubId))
        val result = mutableListOf<PresidentEventDraft>()
        var offset = 0
        // Pages of 100 are ordered by starts_at then id, and the loop continues while a page is
        // full. For example, 250 drafts take offsets 0, 100 and 200. Exactly 200 drafts take a
        // third request that returns nothing and stops.
        do {
            val path = "/rest/v1/platform_events?" +
                "select=id%2Cclub_id%2Ctitle%2Cdescription%2Cstarts_at%2Cends_at%2Cstatus" +
                "&club_id=eq.$clubId&status=eq.DRAFT" +
                "&order=starts_at.asc%2Cid.asc&limit=100&offset=$offset"
            val parsed = decodeList(
                request(provider, "GET", path, session, null).json,
                clubId,
            )
            result += parsed
            offset += parsed.size
        } while (parsed.size >= 100)
        return result
    }

    override suspend fun create(
        session: SessionMaterial,
        clubId: String,
        command: PresidentEventCommand,
    ): PresidentEventDraft {
        require(UUID_PATTERN.matches(clubId) && command.valid())
        val reply = request(
            backend,
            "POST",
            "/v1/clubs/$clubId/events",
            session,
            fields(command),
        )
        // The create reply must decode to exactly one draft; zero or several rows give
        // UNAVAILABLE.
        return decodeList(reply.json, clubId).singleOrNull()
            ?: throw AccountFailure(AccountError.UNAVAILABLE)
    }

    override suspend fun update(
        session: SessionMaterial,
        clubId: String,
        eventId: String,
        command: PresidentEventCommand,
    ): PresidentEventDraft {
        require(UUID_PATTERN.matches(clubId) && UUID_PATTERN.matches(eventId) && command.valid())
        // The PATCH reply body is ignored, and a 2xx status alone does not prove that a row
        // changed.
        request(
            provider,
            "PATCH",
            "/rest/v1/platform_events?club_id=eq.$clubId&id=eq.$eventId&status=eq.DRAFT",
            session,
            fields(command),
        )
        // Read the row back, filtered by the new values, to confirm the patch was applied.
        val path = "/rest/v1/platform_events?" +
            "select=id%2Cclub_id%2Ctitle%2Cdescription%2Cstarts_at%2Cends_at%2Cstatus" +
            "&club_id=eq.$clubId&id=eq.$eventId&status=eq.DRAFT" +
            "&title=eq.${urlEncode(command.title.trim())}" +
            "&description=eq.${urlEncode(command.description.trim())}" +
            "&starts_at=eq.${urlEncode(command.startsAt)}" +
            "&ends_at=eq.${urlEncode(command.endsAt)}"
        val draft = decodeList(
            request(provider, "GET", path, session, null).json,
            clubId,
        ).singleOrNull() ?: throw AccountFailure(AccountError.PRECONDITION_FAILED)
        if (draft.id != eventId) throw AccountFailure(AccountError.PRECONDITION_FAILED)
        return draft
    }
}

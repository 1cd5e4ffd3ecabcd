// Stands in for the app's own backend (backend_origin, /v1/...): legal documents, per-user legal
// status and its acceptance records, registrations with Idempotency-Key replay, session bootstrap,
// club search, club entry, membership requests, president claims, the club home view and the
// president's new event drafts.
package stubs

import java.time.Instant
import java.time.LocalDate

internal object BackendStub {
    private val email = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")

    /** The backend's error body: code, retryable, a UUID reference_id and a message key. */
    fun error(status: Int, code: String, retryable: Boolean = false, reason: String? = null, retryAfter: Long? = null): Reply {
        val body = linkedMapOf<String, Any?>(
            "code" to code, "retryable" to retryable, "reference_id" to uuid(), "message_key" to "error." + code.lowercase(),
        )
        reason?.let { body["reason_code"] = it }
        retryAfter?.let { body["retry_after"] = it }
        return jsonReply(status, body, retryAfter?.let { mapOf("Retry-After" to it.toString()) } ?: emptyMap())
    }

    fun handle(s: StubState, r: Req): Reply {
        if (r.method == "GET" && r.path == "/v1/legal/documents") return jsonReply(200, documents(s))
        if (r.method == "POST" && r.path == "/v1/registrations") return register(s, r)
        val user = s.userFor(r.bearer) ?: return error(401, "AUTHENTICATION_REQUIRED")
        val parts = r.path.split('/')
        return when {
            r.method == "GET" && r.path == "/v1/self/legal/status" -> legalStatus(s, user)
            r.method == "POST" && r.path == "/v1/self/legal/terms/accept" -> record(s, user, r, s.terms)
            r.method == "POST" && r.path == "/v1/self/legal/privacy/present" -> record(s, user, r, s.privacy)
            r.method == "POST" && r.path == "/v1/session/bootstrap" ->
                jsonReply(200, linkedMapOf("actor_id" to user.id, "next_step" to "CLUB_DISCOVERY"))
            r.method == "GET" && r.path == "/v1/clubs" -> search(s, r.params["query"].orEmpty())
            parts.size in 5..6 && parts[1] == "v1" && parts[2] == "clubs" -> {
                val club = s.clubs[parts[3]] ?: return error(404, "NOT_FOUND")
                when ("${r.method} ${parts.drop(4).joinToString("/")}") {
                    "GET entry" -> jsonReply(200, entry(s, user, club))
                    "GET home/view" -> home(s, user, club)
                    "POST membership-requests" -> requestMembership(user, club)
                    "POST president-claims" -> claimPresidency(s, user, club)
                    "POST events" -> createDraft(s, user, club, r)
                    else -> error(404, "NOT_FOUND")
                }
            }
            else -> error(404, "NOT_FOUND")
        }
    }

    private fun documents(s: StubState) = linkedMapOf(
        "admission" to s.admission,
        "documents" to linkedMapOf("TERMS" to s.terms.wire(), "PRIVACY_NOTICE" to s.privacy.wire()),
    )

    /** Old accepted terms call for the review; an old or missing privacy presentation for the notice. */
    private fun legalStatus(s: StubState, user: User) = jsonReply(
        200,
        linkedMapOf<String, Any?>(
            "status" to if (user.termsAccepted == s.terms.id) "CURRENT" else "TERMS_UPDATE_REQUIRED",
            "notice_presentation_required" to (user.privacyPresented != s.privacy.id),
        ) + documents(s),
    )

    /** B3/B4: command_id is the idempotency key; the same command with another document conflicts. */
    private fun record(s: StubState, user: User, r: Req, doc: LegalDoc): Reply {
        val b = r.jsonBody() ?: return error(400, "INVALID_ARGUMENT")
        val command = b["command_id"] as? String
        if (command == null || !UUID_TEXT.matches(command) || b["correlation_id"] !is String || b["explicit"] != true) {
            return error(400, "INVALID_ARGUMENT")
        }
        val fingerprint = "${r.path} ${b["document_id"]} ${b["content_sha256"]}"
        s.legalCommands[user.id + command]?.let { (seen, reply) ->
            return if (seen == fingerprint) jsonReply(200, reply + ("replayed" to true)) else error(409, "IDEMPOTENCY_KEY_REUSE_CONFLICT")
        }
        if (b["document_id"] != doc.id || b["content_sha256"] != doc.sha256) {
            return error(409, "PRECONDITION_FAILED", reason = "LEGAL_DOCUMENT_NOT_CURRENT")
        }
        val terms = doc === s.terms
        val done = if (terms) user.termsAccepted == doc.id else user.privacyPresented == doc.id
        val reply = if (done) {
            linkedMapOf(
                "evidence_id" to user.evidence.getOrPut(doc.id) { uuid() }, "document_id" to doc.id,
                "outcome" to "ALREADY_RECORDED", "replayed" to false,
            )
        } else {
            if (terms) user.termsAccepted = doc.id else user.privacyPresented = doc.id
            linkedMapOf(
                "evidence_id" to uuid().also { user.evidence[doc.id] = it }, "event_id" to uuid(),
                "document_id" to doc.id, "outcome" to "RECORDED", "replayed" to false,
                "recorded_at" to Instant.now().toString(),
            )
        }
        s.legalCommands[user.id + command] = fingerprint to reply
        return jsonReply(200, reply)
    }

    /** B5: a stored outcome is replayed for the same key and body; another body under the key conflicts. */
    private fun register(s: StubState, r: Req): Reply {
        val key = r.header("Idempotency-Key")
        if (key == null || !UUID_TEXT.matches(key)) return error(400, "INVALID_ARGUMENT")
        s.registrations[key]?.let { (body, reply) ->
            return if (body == r.body) reply else error(409, "IDEMPOTENCY_KEY_REUSE_CONFLICT")
        }
        val reply = newRegistration(s, r)
        // A rate-limited attempt did not happen, so the same key may be tried again later.
        if (reply.status != 429) s.registrations[key] = r.body to reply
        return reply
    }

    private fun newRegistration(s: StubState, r: Req): Reply {
        val b = r.jsonBody() ?: return error(400, "INVALID_ARGUMENT")
        fun text(name: String) = (b[name] as? String)?.takeIf { it.isNotBlank() }
        val address = text("email")?.trim()?.lowercase()
        val password = text("password")
        val first = text("first_name")
        val last = text("last_name")
        val redirect = text("email_redirect_to")
        val birth = runCatching { LocalDate.parse(b["birth_date"] as String) }.getOrNull()
        if (
            address == null || !email.matches(address) || password == null || first == null || last == null ||
            birth == null || birth.plusYears(14) > LocalDate.now() || b["locale"] != "it-IT" ||
            redirect?.startsWith("app.lorvezo.mobile://") != true ||
            b["terms_accepted"] != true || b["privacy_notice_presented"] != true
        ) {
            return error(400, "INVALID_ARGUMENT")
        }
        if (b["terms_version_id"] != s.terms.id || b["privacy_notice_version_id"] != s.privacy.id) {
            return error(409, "PRECONDITION_FAILED", reason = "LEGAL_DOCUMENTS_CHANGED")
        }
        // At most five attempts per address in ten minutes.
        val now = Instant.now().epochSecond
        val attempts = s.signupAttempts.getOrPut(address) { mutableListOf() }.apply { removeAll { it <= now - 600 } }
        if (attempts.size >= 5) return error(429, "RATE_LIMITED", retryable = true, retryAfter = attempts.first() + 600 - now)
        attempts += now
        val existing = s.userByEmail(address)
        if (existing?.confirmed == true) return error(409, "CONFLICT", reason = "EMAIL_ALREADY_REGISTERED")
        // An unconfirmed address may register again; it gets a fresh link.
        val user = existing ?: User(uuid(), address, password, first, last, false, null, null).also { s.users += it }
        user.password = password
        user.firstName = first.trim()
        user.lastName = last.trim()
        user.termsAccepted = s.terms.id
        user.privacyPresented = s.privacy.id
        s.mailSignup(user, redirect)
        return jsonReply(202, linkedMapOf("status" to "CONFIRMATION_PENDING", "message_key" to "registration.confirmation_pending"))
    }

    /** Clubs whose name or city contains every word of the query, at most 50, by name. */
    private fun search(s: StubState, query: String): Reply {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        val found = s.clubs.values
            .filter { c -> words.all { w -> w in c.name.lowercase() || w in c.city.lowercase() } }
            .sortedBy { it.name }
            .take(50)
            .map { linkedMapOf("club_id" to it.id, "display_name" to it.name, "locality" to it.city) }
        return jsonReply(200, linkedMapOf("clubs" to found))
    }

    private fun entry(s: StubState, user: User, club: Club): Map<String, Any?> {
        val rel = user.relation(club.id)
        return linkedMapOf(
            "club_id" to club.id, "display_name" to club.name, "locality" to club.city,
            "president_available" to s.presidentAvailable(club.id), "claim_status" to rel.claim,
            "membership_status" to rel.membership, "member_request_status" to rel.request, "home_role" to rel.homeRole,
        )
    }

    private fun home(s: StubState, user: User, club: Club): Reply {
        val role = user.relation(club.id).homeRole
        if (role == "NONE") return error(403, "FORBIDDEN")
        val next = s.nextEvent(club.id)?.let {
            linkedMapOf(
                "id" to it.id, "title" to it.title, "description" to it.description, "start_at" to it.startsAt,
                "end_at" to it.endsAt, "status" to it.status, "location" to it.location,
            )
        }
        val content = linkedMapOf(
            "club" to linkedMapOf("id" to club.id, "name" to club.name, "city" to club.city),
            "next_event" to next, "venue_notice" to club.venueNotice, "news" to club.news,
        )
        return jsonReply(
            200,
            linkedMapOf("club_id" to club.id, "home_role" to role, "revision" to club.revision, "content" to content, "updated_at" to club.updatedAt),
        )
    }

    private fun requestMembership(user: User, club: Club): Reply {
        val rel = user.relation(club.id)
        if (rel.homeRole != "NONE" || rel.request == "PENDING") return error(409, "CONFLICT", reason = "MEMBERSHIP_EXISTS")
        rel.membership = "REQUESTED"
        rel.request = "PENDING"
        return jsonReply(201, linkedMapOf("club_id" to club.id, "status" to "PENDING"))
    }

    private fun claimPresidency(s: StubState, user: User, club: Club): Reply {
        if (!s.presidentAvailable(club.id)) return error(409, "CONFLICT", reason = "PRESIDENT_UNAVAILABLE")
        user.relation(club.id).claim = "PENDING_OWNER_REVIEW"
        return jsonReply(201, linkedMapOf("club_id" to club.id, "status" to "PENDING_OWNER_REVIEW"))
    }

    /** B12: the reply is a one-row array, as PostgREST's `return=representation` gives. */
    private fun createDraft(s: StubState, user: User, club: Club, r: Req): Reply {
        if (!s.presides(user, club.id)) return error(403, "FORBIDDEN")
        val b = r.jsonBody() ?: return error(400, "INVALID_ARGUMENT")
        val fields = listOf("title", "description", "starts_at", "ends_at").map { b[it] as? String }
        if (fields.any { it == null } || fields[0]!!.isBlank() || fields[2]!!.isBlank() || fields[3]!!.isBlank()) {
            return error(400, "INVALID_ARGUMENT")
        }
        val e = Event(uuid(), club.id, fields[0]!!, fields[1]!!, fields[2]!!, fields[3]!!, "DRAFT", b["location"] as? String)
        s.events += e
        val row = listOf("id", "club_id", "title", "description", "starts_at", "ends_at", "status").associateWith { e.column(it) }
        return jsonReply(201, listOf(row))
    }
}

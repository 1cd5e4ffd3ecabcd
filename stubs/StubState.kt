// Stands in for the databases behind the five origins and for the mail service: users, sessions,
// clubs, events, legal documents, the football snapshot and one mailbox per address, loaded from
// stubs/seed.json. Every stub answer is computed from this state.
package stubs

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

internal val UUID_TEXT = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")

internal fun uuid(): String = UUID.randomUUID().toString()

/** Lowercase hex SHA-256 of the UTF-8 bytes of [text]. */
internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/** 67 printable characters with no spaces: long enough for the readers' 40-character minimum. */
internal fun token(prefix: String): String =
    prefix + "-" + (uuid() + uuid()).replace("-", "")

internal class LegalDoc(val type: String, val id: String, val version: String, val content: String) {
    val sha256 = sha256(content)
    fun wire() = linkedMapOf(
        "type" to type, "locale" to "it-IT", "jurisdiction" to "IT",
        "id" to id, "version" to version, "sha256" to sha256, "content" to content,
    )
}

/** A user's standing in one club; the home role follows from it. */
internal class Relation(
    var membership: String = "NONE",
    var request: String = "NONE",
    var claim: String = "NONE",
) {
    val homeRole get() = when {
        claim == "APPROVED" -> "PRESIDENT"
        membership == "ACTIVE" -> "SOCIO"
        else -> "NONE"
    }
}

internal class User(
    val id: String,
    var email: String,
    var password: String,
    var firstName: String,
    var lastName: String,
    var confirmed: Boolean,
    var termsAccepted: String?,
    var privacyPresented: String?,
) {
    val clubs = mutableMapOf<String, Relation>()
    /** Evidence id per accepted or presented document id. */
    val evidence = mutableMapOf<String, String>()
    fun relation(clubId: String) = clubs.getOrPut(clubId) { Relation() }
}

internal class Club(
    val id: String,
    val name: String,
    val city: String,
    val countryCode: String,
    val revision: Long,
    val updatedAt: String,
    val venueNotice: Any?,
    val news: List<Any?>,
)

/** One row of platform_events; DRAFT rows are the president's drafts, the others are public. */
internal class Event(
    val id: String,
    val clubId: String,
    var title: String,
    var description: String,
    var startsAt: String,
    var endsAt: String,
    var status: String,
    var location: String?,
) {
    fun column(name: String): String? = when (name) {
        "id" -> id; "club_id" -> clubId; "title" -> title; "description" -> description
        "starts_at" -> startsAt; "ends_at" -> endsAt; "status" -> status; "location" -> location
        else -> null
    }
}

internal class Session(val user: User) {
    val accessTokens = mutableListOf<String>()
    var refreshToken = ""
}

/** A pending PKCE recovery: the code mailed in the link and the challenge sent with the request. */
internal class RecoveryFlow(val user: User, val challenge: String)

@Suppress("UNCHECKED_CAST")
internal class StubState(seed: Map<String, Any?>, private val authBase: String) {
    val admission = seed["admission"] as String
    private val documents = seed["documents"] as Map<String, Map<String, Any?>>
    val terms = doc("TERMS")
    val privacy = doc("PRIVACY_NOTICE")
    val clubs = LinkedHashMap<String, Club>()
    val events = mutableListOf<Event>()
    val users = mutableListOf<User>()
    /** The football snapshot body, serialised once so its ETag stays stable. */
    val football = json(seed["football_snapshot"])

    val mail = mutableMapOf<String, MutableList<String>>()
    val access = mutableMapOf<String, Session>()
    val refresh = mutableMapOf<String, Session>()
    val signupTokens = mutableMapOf<String, User>()
    val recoveries = mutableMapOf<String, RecoveryFlow>()
    /** Idempotency-Key -> (request body, stored reply) of POST /v1/registrations. */
    val registrations = mutableMapOf<String, Pair<String, Reply>>()
    /** Registration attempt times (epoch seconds) per address, for the rate limit. */
    val signupAttempts = mutableMapOf<String, MutableList<Long>>()
    /** user id + command_id -> (request fingerprint, reply) of the legal record calls. */
    val legalCommands = mutableMapOf<String, Pair<String, Map<String, Any?>>>()

    init {
        for (c in seed["clubs"] as List<Map<String, Any?>>) {
            val id = c["id"] as String
            clubs[id] = Club(
                id, c["name"] as String, c["city"] as String, c["country_code"] as String,
                c["revision"] as Long, c["updated_at"] as String, c["venue_notice"], c["news"] as List<Any?>,
            )
            for (e in c["events"] as List<Map<String, String?>>) {
                events += Event(
                    e["id"]!!, id, e["title"]!!, e["description"]!!, e["starts_at"]!!, e["ends_at"]!!,
                    e["status"]!!, e["location"],
                )
            }
        }
        for (u in seed["users"] as List<Map<String, Any?>>) {
            val user = User(
                u["id"] as String, u["email"] as String, u["password"] as String,
                u["first_name"] as String, u["last_name"] as String, u["confirmed"] as Boolean,
                u["terms_accepted"] as String?, u["privacy_presented"] as String?,
            )
            for ((clubId, r) in u["clubs"] as Map<String, Map<String, String>>) {
                user.clubs[clubId] = Relation(r["membership_status"]!!, r["member_request_status"]!!, r["claim_status"]!!)
            }
            users += user
            if (!user.confirmed) mailSignup(user, "app.lorvezo.mobile://auth/signup-confirmed")
        }
    }

    private fun doc(type: String) = documents.getValue(type).let {
        LegalDoc(type, it["id"] as String, it["version"] as String, it["content"] as String)
    }

    fun userByEmail(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun userFor(bearer: String?) = bearer?.let { access[it]?.user }

    fun presides(user: User, clubId: String) = user.clubs[clubId]?.homeRole == "PRESIDENT"

    fun presidentAvailable(clubId: String) =
        users.none { it.clubs[clubId]?.claim == "APPROVED" }

    /** Starts a session for [user] and returns its first token pair. */
    fun newSession(user: User) = rotate(Session(user))

    /** Gives [session] a new access and refresh token; the old refresh token stops working. */
    fun rotate(session: Session): Pair<String, String> {
        // Tokens are opaque random strings kept in maps and never expire, whereas Supabase Auth
        // issues signed JWT access tokens with an expiry.
        val a = token("at")
        val r = token("rt")
        refresh.remove(session.refreshToken)
        session.refreshToken = r
        session.accessTokens += a
        access[a] = session
        refresh[r] = session
        return a to r
    }

    fun end(session: Session) {
        session.accessTokens.forEach(access::remove)
        refresh.remove(session.refreshToken)
    }

    /**
     * No mail leaves the process: each link is only appended to the in-memory list of the
     * lowercased address, which /_stub/mail and mailbox() read back.
     */
    fun send(to: String, link: String) { mail.getOrPut(to.lowercase()) { mutableListOf() } += link }

    fun mailSignup(user: User, redirect: String) {
        val t = token("signup")
        signupTokens[t] = user
        send(user.email, "$authBase/auth/v1/verify?token=$t&type=signup&redirect_to=" + URLEncoder.encode(redirect, "UTF-8"))
    }

    /** Events shown to members: everything but drafts, by start time. */
    fun published(clubId: String) = events
        .filter { it.clubId == clubId && it.status != "DRAFT" }
        .sortedWith(compareBy({ it.startsAt }, { it.id }))

    fun nextEvent(clubId: String) = published(clubId).firstOrNull { it.status == "PUBLISHED" }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun load(seedFile: String, authBase: String) =
            StubState(JsonReader(File(seedFile).readText()).parse() as Map<String, Any?>, authBase)
    }
}

/*
 * Builds the app's registration and account runtime from a bundled JSON asset,
 * "lorvezo-runtime.json". It reads the asset under a size cap and checks that the key set and
 * integer fields are valid. It then creates two HTTPS transports: one for the backend origin and
 * one for the auth project host. Interface adapters convert each transport's reply into the wire
 * types that the clients expect. Every client, store and gateway is then wired into a single
 * AccountCoordinator. Any exception along the way makes the whole result null, so callers get
 * either a fully built entry or none.
 */
package app.lorvezo.checkpoint01

import android.content.Context
import android.util.Base64
import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.AndroidClubSnapshotHttpsTransport
import app.lorvezo.checkpoint01.account.AndroidFootballCacheStore
import app.lorvezo.checkpoint01.account.AndroidFootballHttpsTransport
import app.lorvezo.checkpoint01.account.AndroidRegistrationHttpsTransport
import app.lorvezo.checkpoint01.account.BootstrapHttpsTransport
import app.lorvezo.checkpoint01.account.BootstrapResponseDecoder
import app.lorvezo.checkpoint01.account.BootstrapWireResponse
import app.lorvezo.checkpoint01.account.ClubDiscoveryClient
import app.lorvezo.checkpoint01.account.LegalHttpClient
import app.lorvezo.checkpoint01.account.LegalHttpsTransport
import app.lorvezo.checkpoint01.account.LegalWireReply
import app.lorvezo.checkpoint01.account.ManagedAccountGateway
import app.lorvezo.checkpoint01.account.ManagedAuthTransport
import app.lorvezo.checkpoint01.account.RealClubOnboardingClient
import app.lorvezo.checkpoint01.account.RealClubSnapshotClient
import app.lorvezo.checkpoint01.account.RealFootballClient
import app.lorvezo.checkpoint01.account.RealPresidentEventsClient
import app.lorvezo.checkpoint01.account.RecoveryChallenge
import app.lorvezo.checkpoint01.account.RegistrationEntry
import app.lorvezo.checkpoint01.account.RegistrationHttpClient
import app.lorvezo.checkpoint01.account.SessionBootstrapClient
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The whole construction is one try expression. A missing asset, bad JSON, a failed require or a
 * throwing constructor all reach the catch and return null, not a partial entry.
 */
internal fun androidRegistrationEntry(context: Context): RegistrationEntry? = try {
    // The bytes are decoded with throwOnInvalidSequence, so malformed UTF-8 throws, and JSONObject
    // throws if the text is not a JSON object.
    val json = JSONObject(
        context.assets.open("lorvezo-runtime.json")
            .use { stream ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) { break }
                    // The runtime config must stay within 8 KiB.
                    require(bytes.size() + read <= 8192)
                    bytes.write(buffer, 0, read)
                }
                bytes.toByteArray()
            }
            .decodeToString(throwOnInvalidSequence = true)
    )
    val requiredCloudFields = setOf(
        "backend_origin",
        "connect_timeout_ms",
        "request_timeout_ms",
        "max_response_bytes",
        "auth_project_ref",
        "auth_publishable_key",
        "logout_scope",
    )
    // JSONObject.keys() lists only top-level names, so the key check applies only at the top
    // level.
    val actualCloudFields = json.keys().asSequence().toSet()
    // Only the optional reader origins may appear beside the required fields.
    require(
        actualCloudFields.containsAll(requiredCloudFields) &&
            (actualCloudFields - requiredCloudFields).all {
                // Because the set difference may be empty, a file with just the seven required
                // keys passes, and so does one with either or both reader origins.
                it == "football_reader_origin" || it == "club_reader_origin"
            },
    )
    // The value must already be an Int as parsed. A fractional number, a quoted number or a value
    // too large for Int is not an Int, so the require fails and the entry becomes null.
    fun integer(name: String): Int = json[name].let { value ->
        require(value is Int)
        value
    }
    // This backend transport is shared by the registration client, the legal adapter and the
    // bootstrap adapter.
    val transport = AndroidRegistrationHttpsTransport(
        origin = json.getString("backend_origin"),
        connectMs = integer("connect_timeout_ms"),
        deadlineMs = integer("request_timeout_ms"),
        maxResponseBytes = integer("max_response_bytes"),
    )
    // The attempt store is handed to the registration client together with the backend transport.
    val attempts = AndroidRegistrationAttemptStore(context)
    val registrationClient = RegistrationHttpClient(transport, attempts)
    // This adapter keeps only the status, JSON and retryAfter from the transport response. The
    // token is optional and is passed through as the bearer token.
    val legalTransport = object : LegalHttpsTransport {
        override suspend fun request(
            method: String,
            path: String,
            token: String?,
            body: String?,
        ): LegalWireReply {
            val response = transport.exchange(method, path, bearerToken = token, body = body)
            return LegalWireReply(response.status, response.json, response.retryAfter)
        }
    }
    val clubDiscovery = ClubDiscoveryClient(legalTransport) {
        // URLEncoder does form encoding, so a space becomes "+" and characters outside the
        // unreserved set become percent escapes.
        URLEncoder.encode(it, "UTF-8")
    }
    val clubOnboarding = RealClubOnboardingClient(legalTransport)
    val clubSelectionStore = AndroidClubSelectionStore(context)
    val legalClient = LegalHttpClient(legalTransport)
    val authProjectRef = json.getString("auth_project_ref")
    // This runs before the ref is put into the host name. Only exactly twenty lowercase letters or
    // digits pass, so a ref such as "abc" or one containing "." or "/" is rejected.
    require(authProjectRef.matches(Regex("^[a-z0-9]{20}$")))
    // The auth transport uses the same three limits as the backend, adds provider mode and the
    // publishable key, and points at the host derived from the validated ref.
    val authTransport = AndroidRegistrationHttpsTransport(
        origin = "https://$authProjectRef.supabase.co",
        connectMs = integer("connect_timeout_ms"),
        deadlineMs = integer("request_timeout_ms"),
        maxResponseBytes = integer("max_response_bytes"),
        provider = true,
        publishableKey = json.getString("auth_publishable_key"),
    )
    // The managed auth calls go to the auth transport, not the backend.
    val managedTransport = object : ManagedAuthTransport {
        override suspend fun request(
            method: String,
            path: String,
            token: String?,
            body: String?,
        ): LegalWireReply {
            val wire = authTransport.exchange(method, path, bearerToken = token, body = body)
            return LegalWireReply(wire.status, wire.json, wire.retryAfter)
        }
    }
    val bootstrapTransport = object : BootstrapHttpsTransport {
        override suspend fun postEmpty(path: String, bearer: String): BootstrapWireResponse {
            // Bootstrap posts carry no body, only the bearer token.
            val response = transport.exchange(
                "POST",
                path,
                bearerToken = bearer,
            )
            // BootstrapResponseDecoder turns the raw status and JSON into the bootstrap wire type.
            return BootstrapResponseDecoder.decode(response.status, response.json)
        }
    }
    val bootstrapClient = SessionBootstrapClient(bootstrapTransport)
    // Each call of the challenge lambda below draws 32 fresh random bytes. They encode to a
    // 43-character unpadded URL-safe verifier, and the 32-byte SHA-256 digest of that verifier
    // also encodes to 43 characters.
    val recoveryStore = AndroidRecoveryVerifierStore(context)
    // PKCE-style verifier and its SHA-256 challenge for password recovery.
    val recoveryChallenge = {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        RecoveryChallenge(verifier, challenge)
    }
    // The redirect is encoded once here and passed already encoded, so ":" and "/" become %3A and
    // %2F.
    val redirect = URLEncoder.encode(
        "app.lorvezo.mobile://auth/password-recovery",
        "UTF-8",
    )
    val managedGateway = ManagedAccountGateway(
        registration = registrationClient,
        auth = managedTransport,
        bootstrapClient = bootstrapClient,
        recoveryStore = recoveryStore,
        challenge = recoveryChallenge,
        recoveryRedirectEncoded = redirect,
        logoutScope = json.getString("logout_scope"),
    )
    // This has the same body as the managed auth adapter but implements LegalHttpsTransport. The
    // events client therefore gets the backend adapter and the auth-provider adapter through one
    // interface type.
    val presidentEventsTransport = object : LegalHttpsTransport {
        override suspend fun request(
            method: String,
            path: String,
            token: String?,
            body: String?,
        ): LegalWireReply {
            val wire = authTransport.exchange(method, path, bearerToken = token, body = body)
            return LegalWireReply(wire.status, wire.json, wire.retryAfter)
        }
    }
    val presidentEventsClient = RealPresidentEventsClient(
        backend = legalTransport,
        provider = presidentEventsTransport,
    )
    // The football client exists only when its optional origin key is present. It reuses the
    // shared timeouts but is given no response-size limit.
    val footballClient = if (json.has("football_reader_origin")) {
        RealFootballClient(
            transport = AndroidFootballHttpsTransport(
                origin = json.getString("football_reader_origin"),
                connectMs = integer("connect_timeout_ms"),
                deadlineMs = integer("request_timeout_ms"),
            ),
            cache = AndroidFootballCacheStore(context),
        )
    } else {
        null
    }
    // The club snapshot client follows the same rule as the football client: it is null when
    // club_reader_origin is absent.
    val clubSnapshotClient = if (json.has("club_reader_origin")) {
        RealClubSnapshotClient(
            transport = AndroidClubSnapshotHttpsTransport(
                origin = json.getString("club_reader_origin"),
                connectMs = integer("connect_timeout_ms"),
                deadlineMs = integer("request_timeout_ms"),
            ),
        )
    } else {
        null
    }
    // The same legalClient is both an entry field and the coordinator's legal gateway, and
    // managedGateway is likewise both inside the coordinator and passed directly.
    RegistrationEntry(
        registrationClient,
        legalClient,
        AccountCoordinator(
            gateway = managedGateway,
            secureStore = AndroidSecureSessionStore(context),
            persistenceAdmitted = true,
            legalGateway = legalClient,
            discoveryGateway = clubDiscovery,
            onboardingGateway = clubOnboarding,
            clubSelectionStore = clubSelectionStore,
            presidentEventsGateway = presidentEventsClient,
            footballGateway = footballClient,
            clubSnapshotGateway = clubSnapshotClient,
        ),
        managedGateway,
        true,
    )
} catch (_: Exception) {
    // Any failure while building the entry produces this single null result.
    null
}

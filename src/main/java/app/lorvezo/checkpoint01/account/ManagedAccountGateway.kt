/*
 * Provides an account gateway over an HTTP auth transport, covering password login, token refresh,
 * logout and a code-verifier password recovery flow. Requests go through call, which turns
 * transport errors and non-2xx statuses into AccountFailure codes and decodes the JSON body into a
 * map. decodeSession then pulls out and checks the tokens. Recovery state is a stored verifier
 * plus an in-memory recoverySession, and both change only under recoveryLock. The expected order
 * is recover, then recoveryReturned, then changeRecoveredPassword, with cancelRecovery able to
 * discard the state at any point.
 */
package app.lorvezo.checkpoint01.account

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ManagedAccountGateway(
    private val registration: RegistrationHttpClient,
    private val auth: ManagedAuthTransport,
    private val bootstrapClient: SessionBootstrapClient,
    private val recoveryStore: RecoveryVerifierStore,
    private val challenge: () -> RecoveryChallenge,
    private val recoveryRedirectEncoded: String,
    private val logoutScope: String,
) : AccountGateway {
    /**
     * Holds the session from a successful recovery code exchange, kept only in memory; it is null
     * whenever no exchanged recovery is pending.
     */
    private var recoverySession: SessionMaterial? = null
    /**
     * Serializes the four recovery methods so that verifier and session updates never interleave.
     */
    private val recoveryLock = Mutex()

    init {
        require(logoutScope == "local" || logoutScope == "global")
        require(recoveryRedirectEncoded.isNotBlank())
    }

    /**
     * Builds a flat JSON object of string fields, with every key and value passed through
     * registrationJsonString.
     */
    private fun obj(vararg fields: Pair<String, String>): String = fields.joinToString(",", "{", "}") {
        "${registrationJsonString(it.first)}:${registrationJsonString(it.second)}"
    }

    private suspend fun call(method: String, path: String, token: String?, body: String?): Map<*, *> {
        // Cancellation propagates; any other transport failure is reported as unavailable.
        val wire = try {
            auth.request(method, path, token, body)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
        // Statuses 400, 401 and 403 become invalid credentials, 429 becomes rate-limited and
        // anything else becomes unavailable. Retry-After is kept only if it parses as a
        // non-negative long, so "30" gives 30 while "-1" or "soon" give null.
        if (wire.status !in 200..299) {
            throw AccountFailure(
                when (wire.status) {
                    400, 401, 403 -> AccountError.INVALID_CREDENTIALS
                    429 -> AccountError.RATE_LIMITED
                    else -> AccountError.UNAVAILABLE
                },
                wire.retryAfter?.toLongOrNull()?.takeIf { it >= 0 },
            )
        }
        // A blank body counts as an empty object; an undecodable body is
        // reported as "unavailable".
        return if (wire.json.isBlank()) emptyMap<Any, Any>() else try {
            // The limit passed to the decoder is 131072.
            BootstrapResponseDecoder.objectValue(wire.json, 128 * 1024)
        } catch (error: Exception) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
    }

    private fun decodeSession(value: Map<*, *>): SessionMaterial {
        val access = value["access_token"] as? String
        val refresh = value["refresh_token"] as? String
        if (access == null || access.isBlank() || refresh == null || refresh.isBlank()) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
        // Tokens are length-bounded and may not contain spaces or control characters.
        for (token in listOf(access, refresh)) {
            // The limit is 32768 characters, and a space (code 32) also fails the check.
            if (token.length > 32 * 1024 || token.any { it.code < 33 }) {
                throw AccountFailure(AccountError.UNAVAILABLE)
            }
        }
        return SessionMaterial(access, refresh)
    }

    override suspend fun register(command: RegistrationCommand, emailRedirectTo: String) {
        registration.register(command, emailRedirectTo)
    }

    /**
     * No bearer token is sent, and the response must contain both tokens or decodeSession throws
     * unavailable.
     */
    override suspend fun login(credentials: Credentials): SessionMaterial = decodeSession(
        call(
            "POST",
            "/auth/v1/token?grant_type=password",
            null,
            obj("email" to credentials.email, "password" to credentials.password),
        ),
    )

    override suspend fun refresh(session: SessionMaterial): SessionMaterial = decodeSession(
        call("POST", "/auth/v1/token?grant_type=refresh_token", null, obj("refresh_token" to session.refreshToken)),
    )

    override suspend fun bootstrap(session: SessionMaterial): BootstrapDecision = bootstrapClient.bootstrap(session)

    override suspend fun revoke(session: SessionMaterial) {
        // The response body is ignored, but a non-2xx status still throws.
        call("POST", "/auth/v1/logout?scope=$logoutScope", session.accessToken, null)
    }

    override suspend fun recover(email: String) {
        recoveryLock.withLock {
            require(email.isNotBlank())
            // Any earlier recovered session is dropped up front, even if the steps below then
            // fail.
            recoverySession = null
            // A pending verifier blocks a new recovery request.
            if (recoveryStore.read() != null) {
                throw AccountFailure(AccountError.PRECONDITION_FAILED)
            }
            val next = challenge()
            // The challenge must be exactly 43 URL-safe base64 characters, which is the unpadded
            // encoding of a 32-byte digest. A failing check throws before anything is stored.
            require(next.verifier.length in 43..128 && next.challenge.matches(Regex("[A-Za-z0-9_-]{43}")))
            // The verifier is stored before the request is sent. If the request fails with
            // anything but invalid credentials, the verifier stays, and later recover calls are
            // blocked until cancelRecovery or a successful recoveryReturned.
            recoveryStore.write(next.verifier)
            try {
                call(
                    "POST",
                    "/auth/v1/recover?redirect_to=$recoveryRedirectEncoded",
                    null,
                    obj(
                        "email" to email,
                        "code_challenge" to next.challenge,
                        "code_challenge_method" to "s256",
                    ),
                )
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: AccountFailure) {
                // A rejected request leaves no verifier behind.
                if (failure.code == AccountError.INVALID_CREDENTIALS) {
                    // The rejection is swallowed, so recover returns normally.
                    recoveryStore.clear()
                } else throw failure
            }
        }
    }

    @Throws(
        AccountFailure::class,
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    suspend fun recoveryReturned(code: String) {
        recoveryLock.withLock {
            recoverySession = null
            // If no verifier is stored, there is nothing to exchange, so the code is treated as
            // invalid.
            val verifier = recoveryStore.read() ?: throw AccountFailure(AccountError.INVALID_CREDENTIALS)
            // The code must be 1 to 4096 characters with no spaces or control characters.
            require(code.length in 1..4096 && code.none { it.code < 33 })
            val session = decodeSession(
                call("POST", "/auth/v1/token?grant_type=pkce", null, obj("auth_code" to code, "code_verifier" to verifier)),
            )
            // The verifier is cleared only after a successful exchange, so a failed exchange
            // leaves it in place for another attempt.
            recoveryStore.clear()
            recoverySession = session
        }
    }

    @Throws(AccountFailure::class)
    suspend fun changeRecoveredPassword(password: String): Map<*, *> =
        recoveryLock.withLock {
            // This works only after recoveryReturned has succeeded.
            val session = recoverySession ?: throw AccountFailure(AccountError.INVALID_CREDENTIALS)
            require(password.isNotBlank())
            // If the update fails, this throws before the try block starts, so the recovery
            // session stays set and the update can be retried.
            call("PUT", "/auth/v1/user", session.accessToken, obj("password" to password))
            try {
                // The value of this logout call, not the password update response, is what the
                // method returns.
                call("POST", "/auth/v1/logout?scope=global", session.accessToken, null)
            } finally {
                // Success or failure of the logout both discard the recovery
                // session, so it can never be reused.
                recoverySession = null
                recoveryStore.clear()
            }
        }

    suspend fun cancelRecovery() {
        recoveryLock.withLock {
            recoverySession = null
            recoveryStore.clear()
        }
    }
}

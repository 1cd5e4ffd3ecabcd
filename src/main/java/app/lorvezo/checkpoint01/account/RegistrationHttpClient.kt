/*
 * Sends one account registration over an HTTPS transport and turns the reply into success or an
 * AccountFailure. register gets the current attempt from the store and checks that the command's
 * id matches the attempt key. It then validates the legal and birth-date fields, builds the JSON
 * body and writes the attempt before it POSTs with the attempt key as the idempotency key. Only a
 * reply that matches exactly is stored back as finished. A mutex lets one register run at a time
 * per instance, and the session and recovery operations always throw.
 */
package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RegistrationHttpClient(
    private val https: RegistrationHttpsTransport,
    private val store: RegistrationAttemptStore,
) : AccountGateway {
    /**
     * Keeps two register calls on this instance from interleaving their store writes and POSTs.
     */
    private val guard = Mutex()

    @Throws(AccountFailure::class)
    fun currentAttempt(): RegistrationAttempt =
        try {
            // Any exception from the store, or from the id factory passed to it, is reported as
            // UNAVAILABLE.
            store.getOrCreate { newLegalCommandId() }
        } catch (_: Exception) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }

    @Throws(AccountFailure::class)
    fun beginHumanAttempt() = try {
        store.beginHumanAttempt { newLegalCommandId() }
    } catch (_: Exception) {
        throw AccountFailure(AccountError.UNAVAILABLE)
    }

    override suspend fun register(command: RegistrationCommand, emailRedirectTo: String) = guard.withLock {
        // Only the single redirect constant is accepted, and the check runs before the store is
        // read.
        if (emailRedirectTo != AccountCoordinator.SIGNUP_RETURN) {
            throw AccountFailure(AccountError.INVALID_INPUT)
        }
        val attempt = currentAttempt()
        // A command built for a different attempt is not sent, so it never posts under another
        // attempt's idempotency key.
        if (command.commandId != attempt.key) throw AccountFailure(AccountError.REGISTRATION_UNCERTAIN)
        val legal = command.legal
        // Both consents must be true, and both version ids must match UUID_PATTERN and differ from
        // each other. The locale must be exactly it-IT.
        if (
            !legal.termsAccepted || !legal.privacyNoticePresented ||
            !UUID_PATTERN.matches(legal.termsVersionId) ||
            !UUID_PATTERN.matches(legal.privacyNoticeVersionId) ||
            legal.termsVersionId == legal.privacyNoticeVersionId || legal.locale != "it-IT"
        ) throw AccountFailure(AccountError.LEGAL_REQUIRED)
        if (
            command.birthYear !in 1..9999 || command.birthMonth !in 1..12 || command.birthDay !in 1..31
        ) throw AccountFailure(AccountError.INVALID_INPUT)
        // Zero-pads each part, so year 987, month 3, day 7 becomes "0987-03-07".
        val birthDate = "${command.birthYear.toString().padStart(4, '0')}-" +
            "${command.birthMonth.toString().padStart(2, '0')}-" +
            "${command.birthDay.toString().padStart(2, '0')}"
        // Keys keep a fixed order and each key and value goes through registrationJsonString. The
        // postfix writes both consent flags as literal true, which holds only because the check
        // above already required them.
        val body = buildList {
            add("first_name" to command.firstName)
            add("last_name" to command.lastName)
            add("email" to command.email)
            add("password" to command.password)
            add("birth_date" to birthDate)
            add("locale" to legal.locale)
            add("terms_version_id" to legal.termsVersionId)
            add("privacy_notice_version_id" to legal.privacyNoticeVersionId)
            add("email_redirect_to" to emailRedirectTo)
        }.joinToString(
            separator = ",",
            prefix = "{",
            postfix = ",\"terms_accepted\":true,\"privacy_notice_presented\":true}",
        ) { (key, value) ->
            "${registrationJsonString(key)}:${registrationJsonString(value)}"
        }

        // Other exceptions, decoding included, become REGISTRATION_UNCERTAIN because the server
        // may already have applied the POST.
        try {
            // Persist the generated key before the unknown-outcome mutation.
            store.write(attempt)
            val reply = https.request("POST", "/v1/registrations", attempt.key, body)
            val root = BootstrapResponseDecoder.objectValue(reply.json, 32768)
            if (reply.status != 202) {
                val code = root["code"] as? String
                val retryable = root["retryable"] as? Boolean
                val reference = root["reference_id"] as? String
                if (code == null || retryable == null || reference == null || !UUID_PATTERN.matches(reference)) {
                    throw AccountFailure(AccountError.REGISTRATION_UNCERTAIN)
                }
                val messageKey = root["message_key"] as? String
                if (messageKey.isNullOrBlank()) {
                    throw AccountFailure(AccountError.REGISTRATION_UNCERTAIN)
                }
                // Status and code must match as a pair. A 409 PRECONDITION_FAILED with reason
                // REGISTRATION_RECONCILIATION_REQUIRED and retryable false is uncertain, while any
                // other 409 PRECONDITION_FAILED maps to PRECONDITION_FAILED, so this branch order
                // matters.
                val error = when {
                    reply.status == 400 && code == "INVALID_ARGUMENT" -> AccountError.INVALID_INPUT
                    reply.status == 409 && code == "IDEMPOTENCY_KEY_REUSE_CONFLICT" ->
                        AccountError.IDEMPOTENCY_CONFLICT
                    reply.status == 409 && code == "PRECONDITION_FAILED" &&
                        root["reason_code"] == "REGISTRATION_RECONCILIATION_REQUIRED" && !retryable ->
                        AccountError.REGISTRATION_UNCERTAIN
                    reply.status == 409 && code in setOf("PRECONDITION_FAILED", "CONFLICT") ->
                        AccountError.PRECONDITION_FAILED
                    reply.status == 429 && code == "RATE_LIMITED" -> AccountError.RATE_LIMITED
                    reply.status == 503 && code == "DEPENDENCY_UNAVAILABLE" -> AccountError.UNAVAILABLE
                    else -> AccountError.REGISTRATION_UNCERTAIN
                }
                // Body retry_after must be a digits-only NumberToken and the header must parse to
                // a non-negative number. When both are present they must agree: "30" and 30 give
                // 30, while "30" and 20 are uncertain.
                if (error == AccountError.RATE_LIMITED) {
                    val headerRetry = reply.retryAfter?.toLongOrNull()
                    val bodyToken = root["retry_after"] as? BootstrapResponseDecoder.NumberToken
                    val bodyRetry = bodyToken?.raw?.takeIf { Regex("[0-9]+").matches(it) }?.toLongOrNull()
                    if (root.containsKey("retry_after") && bodyRetry == null) {
                        throw AccountFailure(AccountError.REGISTRATION_UNCERTAIN)
                    }
                    if (
                        (reply.retryAfter != null && (headerRetry == null || headerRetry < 0)) ||
                        (bodyRetry != null && bodyRetry < 0) ||
                        (headerRetry != null && bodyRetry != null && headerRetry != bodyRetry)
                    ) throw AccountFailure(AccountError.REGISTRATION_UNCERTAIN)
                    // Prefers the header value, falls back to the body and stays null when neither
                    // is present.
                    throw AccountFailure(error, headerRetry ?: bodyRetry)
                }
                throw AccountFailure(error)
            }
            // A 202 counts only with exactly these two keys and values, and anything extra is
            // uncertain.
            if (
                root.keys != setOf("status", "message_key") ||
                root["status"] != "CONFIRMATION_PENDING" ||
                root["message_key"] != "registration.confirmation_pending"
            ) throw AccountFailure(AccountError.REGISTRATION_UNCERTAIN)
            store.write(
                RegistrationAttempt(
                    attempt.key,
                    true,
                )
            )
        } catch (failure: AccountFailure) {
            // Rethrows the specific error built above so the final catch doesn't collapse it.
            throw failure
        } catch (failure: CancellationException) {
            // Lets coroutine cancellation propagate instead of reporting it as an uncertain
            // registration.
            throw failure
        } catch (_: Exception) {
            throw AccountFailure(AccountError.REGISTRATION_UNCERTAIN)
        }
    }

    /**
     * Only registration is supported here: recover throws RECOVERY_UNAVAILABLE and every session
     * operation throws NOT_CONFIGURED.
     */
    override suspend fun login(credentials: Credentials): SessionMaterial =
        throw AccountFailure(AccountError.NOT_CONFIGURED)

    @Throws(AccountFailure::class)
    override suspend fun bootstrap(session: SessionMaterial): BootstrapDecision =
        throw AccountFailure(AccountError.NOT_CONFIGURED)

    override suspend fun refresh(session: SessionMaterial): SessionMaterial =
        throw AccountFailure(AccountError.NOT_CONFIGURED)

    override suspend fun recover(email: String) =
        throw AccountFailure(AccountError.RECOVERY_UNAVAILABLE)

    @Throws(AccountFailure::class)
    override suspend fun revoke(session: SessionMaterial) =
        throw AccountFailure(AccountError.NOT_CONFIGURED)
}

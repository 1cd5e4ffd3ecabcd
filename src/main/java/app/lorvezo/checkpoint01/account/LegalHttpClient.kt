/*
 * Talks to the legal endpoints through an injected transport. It fetches the signup document pair,
 * reads the caller's legal status, and records either terms acceptance or privacy-notice
 * presentation. Every request goes through call, which decodes the JSON reply and maps known error
 * codes to AccountFailure values. Any other exception becomes UNAVAILABLE, while cancellation
 * passes through. pair validates and hash-checks the two documents that both signupDocuments and
 * current depend on. accept and present share record and differ only in the endpoint path.
 */
package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException

internal class LegalHttpClient(private val transport: LegalHttpsTransport) : AccountLegalGateway {
    private suspend fun call(
        method: String,
        path: String,
        session: SessionMaterial?,
        body: String?,
    ): Map<*, *> = try {
        // A token that is blank or contains CR or LF is refused before any request is made; a null
        // session or null token skips this check.
        if (
            session?.accessToken?.let {
                it.isBlank() || it.any { c -> c == '\r' || c == '\n' }
            } == true
        ) {
            throw AccountFailure(AccountError.INVALID_CREDENTIALS)
        }
        val reply = transport.request(method, path, session?.accessToken, body)
        // Replies are decoded with a 1 MiB limit.
        val parsed = BootstrapResponseDecoder.objectValue(reply.json, 1_048_576)
        // Only 200 counts as success. A 401, 403 or 409 maps to a specific error only when its
        // code field also matches, so a 401 with another code becomes UNAVAILABLE.
        when {
            reply.status == 200 -> Unit
            reply.status == 401 && parsed["code"] == "AUTHENTICATION_REQUIRED" ->
                throw AccountFailure(AccountError.INVALID_CREDENTIALS)
            reply.status == 403 && parsed["code"] == "FORBIDDEN" ->
                throw AccountFailure(AccountError.IDENTITY_DENIED)
            reply.status == 409 && parsed["code"] == "IDEMPOTENCY_KEY_REUSE_CONFLICT" ->
                throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
            else -> throw AccountFailure(AccountError.UNAVAILABLE)
        }
        // A successful reply that carries token or session fields is still rejected, and the
        // handler below turns that into UNAVAILABLE.
        require(
            "access_token" !in parsed &&
                "refresh_token" !in parsed &&
                "session" !in parsed,
        )
        parsed
    } catch (error: CancellationException) {
        throw error
    } catch (error: AccountFailure) {
        throw error
    } catch (error: Exception) {
        throw AccountFailure(AccountError.UNAVAILABLE)
    }

    private fun pair(v: Map<*, *>): LegalDocumentPair {
        // Missing keys or wrong types fail through require, error or the casts, and each caller
        // translates those failures into its own AccountFailure.
        require(v["admission"] in setOf("ADMITTED_AT_OBSERVATION", "DRAFT_FOR_PRIVATE_DEVELOPMENT"))
        val docs = v["documents"] as? Map<*, *> ?: throw AccountFailure(AccountError.UNAVAILABLE)
        fun doc(type: String): LegalText {
            val d = docs[type] as? Map<*, *> ?: error("document")
            require(d["type"] == type && d["locale"] == "it-IT" && d["jurisdiction"] == "IT")
            val text = LegalText(d["id"] as String, d["version"] as String, d["sha256"] as String, d["content"] as String)
            // The content is hashed locally and must equal the declared sha256 field, so a text
            // that does not match its declared hash is refused.
            require(legalSha256(text.content) == text.hash)
            return text
        }
        return LegalDocumentPair(doc("TERMS"), doc("PRIVACY_NOTICE"))
    }
    /**
     * This call is made without a session, and any failure, including UNAVAILABLE from call, is
     * reported as LEGAL_REQUIRED.
     */
    suspend fun signupDocuments(): LegalDocumentPair = try {
        pair(call("GET", "/v1/legal/documents", null, null))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        throw AccountFailure(AccountError.LEGAL_REQUIRED)
    }

    override suspend fun current(session: SessionMaterial): LegalReview {
        val v = call("GET", "/v1/self/legal/status", session, null)
        return try {
            val status = LegalGateStatus.entries.firstOrNull { it.name == v["status"] }
                ?: throw AccountFailure(AccountError.UNAVAILABLE)
            // INDETERMINATE carries no documents and forces the notice flag to true. Every other
            // status needs a valid pair plus a boolean notice_presentation_required.
            if (status == LegalGateStatus.INDETERMINATE) {
                LegalReview(status, null, null, true)
            } else {
                val pair = pair(v)
                LegalReview(
                    status,
                    pair.terms,
                    pair.privacy,
                    v["notice_presentation_required"] as? Boolean ?: error("notice"),
                )
            }
        } catch (_: Exception) {
            // Parsing errors, including an unknown status, become UNAVAILABLE. Errors from call
            // happen before this try, so they keep their mapped code.
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
    }

    private suspend fun record(
        session: SessionMaterial?,
        command: String,
        doc: LegalText,
        terms: Boolean,
    ) {
        // The command id must be a lowercase hyphenated UUID. A fresh correlation id is generated
        // on each call, while command_id comes from the caller.
        require(command.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
        val path = if (terms) "/v1/self/legal/terms/accept" else "/v1/self/legal/privacy/present"
        val body = """{"command_id":"$command","correlation_id":"${newLegalCommandId()}","document_id":"${doc.id}","content_sha256":"${doc.hash}","explicit":true}"""
        fun uuid(v: Any?) = v is String && v.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
        val v = call("POST", path, session, body)
        // The reply must echo the document id and give a UUID evidence_id, a boolean replayed, and
        // an outcome of RECORDED or ALREADY_RECORDED. RECORDED also needs a UUID event_id and a
        // non-blank recorded_at; anything else is LEGAL_UNCERTAIN.
        if (!(
                uuid(v["evidence_id"]) &&
                    v["replayed"] is Boolean &&
                    (
                        v["outcome"] != "RECORDED" ||
                            (
                                uuid(v["event_id"]) &&
                                    (v["recorded_at"] as? String)?.isNotBlank() == true
                                )
                        ) &&
                    v["outcome"] in setOf("RECORDED", "ALREADY_RECORDED") &&
                    v["document_id"] == doc.id
                )
        ) {
            throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
        }
    }
    /**
     * accept posts to the terms endpoint and present to the privacy endpoint, and both use the
     * same body and reply checks.
     */
    override suspend fun accept(session: SessionMaterial, commandId: String, document: LegalText) = record(session, commandId, document, true)
    override suspend fun present(session: SessionMaterial, commandId: String, document: LegalText) = record(session, commandId, document, false)
}

/*
 * Session-scoped legal review: current fetches it, while present and accept act on a LegalText
 * under a caller-chosen command id.
 */
package app.lorvezo.checkpoint01.account

interface AccountLegalGateway {
    @Throws(AccountFailure::class)
    suspend fun current(session: SessionMaterial): LegalReview
    suspend fun present(session: SessionMaterial, commandId: String, document: LegalText)
    suspend fun accept(session: SessionMaterial, commandId: String, document: LegalText)
}

package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCoordinator(
    private val gateway: AccountGateway,
    private val legalGateway: AccountLegalGateway? = null,
    private val guard: Mutex,
) {
    private val mutable = MutableStateFlow(AccountViewState())

    private var epoch = 0L
    private var material: SessionMaterial? = null
    private var persistent = false
    private var pendingLegal: Pair<String, String>? = null

    private suspend fun confirmLegalDocuments(
        generation: Long,
        session: SessionMaterial,
        remember: Boolean,
        review: LegalReview,
    ): Unit {
        val legal = legalGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
        val terms = review.terms ?: throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
        val notice = review.privacy ?: throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
        for ((prefix, document) in listOf("TERMS:" to terms, "NOTICE:" to notice)) {
            val key = guard.withLock {
                if (epoch != generation) return@withLock null
                val pending = pendingLegal
                // Skip the terms while a notice command is pending.
                if (prefix == "TERMS:" && pending?.first == "NOTICE:${notice.id}") return@withLock ""
                if (pending != null && pending.first != prefix + document.id) throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
                if (pending == null) pendingLegal = (prefix + document.id) to newLegalCommandId()
                pendingLegal!!.second
            } ?: return
            if (key.isEmpty()) continue
            if (prefix == "TERMS:") legal.accept(session, key, document) else legal.present(session, key, document)
            guard.withLock { if (epoch == generation) pendingLegal = null }
        }
        admit(generation, session, remember)
    }

    suspend fun confirmCurrentDocuments() {
        val current = guard.withLock {
            val session = material
            val review = mutable.value.legalReview
            if (session != null && review != null && review.status == LegalGateStatus.TERMS_UPDATE_REQUIRED) Triple(session, persistent, review) else null
        } ?: return
        val generation = begin() ?: return
        try { confirmLegalDocuments(generation, current.first, current.second, current.third) }
        catch (e: CancellationException) { withContext(NonCancellable) { failed(generation, AccountError.LEGAL_UNCERTAIN) }; throw e }
        catch (failure: AccountFailure) {
            if (failure.code in setOf(AccountError.INVALID_CREDENTIALS, AccountError.SESSION_EXPIRED)) invalidateIfCurrent(generation, failure.code)
            else failed(generation, AccountError.LEGAL_UNCERTAIN)
        } catch (_: Exception) { failed(generation, AccountError.LEGAL_UNCERTAIN) }
    }

    suspend fun dismissInformationalNotice() {
        guard.withLock {
            val review = mutable.value.legalReview
            if (review?.status == LegalGateStatus.CURRENT) mutable.value = mutable.value.copy(legalReview = null)
        }
    }

    suspend fun acceptCurrentTerms() = recordLegal(terms = true)

    suspend fun presentCurrentPrivacy() = recordLegal(terms = false)

}

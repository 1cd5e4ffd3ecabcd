package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AccountCoordinator private constructor(
    private val gateway: AccountGateway?,
    private val secureStore: SecureSessionStore?,
    private val legalGateway: AccountLegalGateway?,
    private val onboardingGateway: ClubOnboardingGateway?,
    private val clubSelectionStore: ClubSelectionStore?,
) {
    private val guard = Mutex()
    private val mutable = MutableStateFlow(AccountViewState())
    private var material: SessionMaterial? = null
    private var activeActorId: String? = null
    private var clubChangePending: Boolean = false
    private var persistent = false
    private var epoch = 0L

    // Admits a session: checks the session tokens, applies any pending legal review,
    // bootstraps the account, then stores the session and refreshes the club view.
    private suspend fun admit(
        epochAtStart: Long,
        session: SessionMaterial,
        remember: Boolean,
        legalConfirmed: Boolean = false,
    ) {
        if (session.accessToken.isBlank() || session.refreshToken.isBlank()) {
            throw AccountFailure(AccountError.SESSION_EXPIRED)
        }
        val legal = legalGateway?.current(session)?.also { review ->
            review.requireComplete()
            if (review.status == LegalGateStatus.TERMS_UPDATE_REQUIRED) {
                // Keep the session so confirming the updated terms can resume without signing in
                // again; state is written only if no newer admission started.
                guard.withLock {
                    if (epochAtStart == epoch) {
                        material = session
                        persistent = remember
                        mutable.value = AccountViewState(
                            route = AccountRoute.LEGAL_REVIEW,
                            confirmationChecked = legalConfirmed,
                            legalReview = review,
                        )
                    }
                }
                // Bootstrap is skipped here; it runs only if the terms get confirmed.
                if (legalConfirmed) confirmLegalDocuments(epochAtStart, session, remember, review)
                return
            }
        }
        val actor = gateway!!.bootstrap(session)
        if (!actor.verifiedEmail) throw AccountFailure(AccountError.EMAIL_UNVERIFIED)
        if (!actor.identityReady || !actor.discoveryAllowed) throw AccountFailure(AccountError.IDENTITY_DENIED)

        // A pending club change for the same actor means no club is reopened.
        val retainedReturn = guard.withLock {
            (clubChangePending && actor.actorId == activeActorId) to
                (if (actor.actorId == activeActorId) mutable.value.selectedClub?.id else null)
        }
        // A pending club change returns null, so no club is reopened; otherwise the current club
        // is kept only for the same actor.
        val returnClubId = if (retainedReturn.first) null else retainedReturn.second

        val clubId = if (retainedReturn.first) null else returnClubId
            ?: actor.actorId?.let { actorId -> runCatching { clubSelectionStore?.read(actorId) }.getOrNull() }

        guard.withLock {
            // A newer sign-in or sign-out bumps epoch, so this stale admission must not overwrite
            // state or storage.
            if (epochAtStart != epoch) return
            try {
                // A storage failure discards the whole session and shows an error instead of
                // continuing half signed in.
                if (remember) secureStore!!.write(session) else secureStore?.clear()
            } catch (_: Exception) {
                material = null
                activeActorId = null
                persistent = false
                mutable.value = AccountViewState(
                    error = AccountError.SECURE_STORAGE_UNAVAILABLE,
                )
                return
            }
            // Clear cached club snapshots before switching to the new session so they cannot carry
            // over from the previous one.
            clearClubSnapshotCache()
            material = session
            activeActorId = actor.actorId
            persistent = remember
            mutable.value = AccountViewState(
                route = AccountRoute.CLUB_DISCOVERY,
                legalReview = legal?.takeIf { it.noticePresentationRequired },
            )
        }
        if (clubId != null && onboardingGateway != null) {
            try {
                updateClubView(epochAtStart, session, clubId, actor.actorId)
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (_: Exception) {
                // The session stays admitted; only the club view is dropped.
                guard.withLock {
                    if (epochAtStart == epoch) {
                        mutable.value = mutable.value.copy(
                            route = AccountRoute.CLUB_DISCOVERY,
                            confirmationChecked = false,
                            selectedClub = null,
                            announcements = null,
                            error = AccountError.UNAVAILABLE,
                        )
                    }
                }
            }
        }
    }

    companion object
}

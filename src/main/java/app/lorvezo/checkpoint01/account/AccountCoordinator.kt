/*
 * Runs the account lifecycle over injected gateways and publishes it as one AccountViewState
 * through a StateFlow. The lifecycle covers registration, login, restoring and revalidating a
 * session, legal consent, club discovery and selection, and club-scoped reads. Session fields are
 * changed under one Mutex while gateway calls run outside it: an operation takes a generation
 * number from begin() and writes its result back only if epoch still equals that number, so a
 * reset or newer work makes older results be dropped. Errors become AccountError values: transient
 * ones keep the session (failed), credential or identity ones drop it and clear secure storage
 * (invalidateIfCurrent), and cancellation is recorded under NonCancellable before being rethrown.
 * admit turns fresh session material into a stored session and first club view, and updateClubView
 * loads a club's entry and home for several callers.
 */
package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.isBlank

// Guards the account session state behind a mutex. Every session change bumps [epoch],
// so work started under an older generation can tell that it is stale.
class AccountCoordinator(
    private val gateway: AccountGateway?,
    private val secureStore: SecureSessionStore? = null,
    private val persistenceAdmitted: Boolean = false,
    private val legalGateway: AccountLegalGateway? = null,
    private val discoveryGateway: ClubDiscoveryGateway? = null,
    private val onboardingGateway: ClubOnboardingGateway? = null,
    private val clubSelectionStore: ClubSelectionStore? = null,
    private val presidentEventsGateway: PresidentEventsGateway? = null,
    private val footballGateway: FootballGateway? = null,
    private val clubSnapshotGateway: ClubSnapshotGateway? = null,
) {
    companion object {
        /**
         * Sent to gateway.register together with each registration command as its return
         * destination.
         */
        const val SIGNUP_RETURN = "app.lorvezo.mobile://auth/signup-confirmed"
    }

    /**
     * The only source of the published state; resets replace it with a new AccountViewState, while
     * partial updates copy it.
     */
    private val mutable = MutableStateFlow(AccountViewState())
    private val guard = Mutex()
    /**
     * Generation counter raised by begin, the resets, invalidation, cancellation and
     * backToClubDiscovery; an operation compares its captured value with this one before applying
     * any result.
     */
    private var epoch: Long = 0
    /**
     * Current session tokens; non-null both while signed in and while parked in LEGAL_REVIEW, and
     * login and register do nothing while it is set.
     */
    private var material: SessionMaterial? = null
    /**
     * Remember flag of the admitted session: revalidate rewrites secure storage after a refresh
     * only when true, and the legal flows pass it back into admit.
     */
    private var persistent: Boolean = false
    /**
     * Pair of a "PREFIX:documentId" key and the command id made for it; it stays set until the
     * gateway call succeeds, so a retry of the same document reuses the same command id.
     */
    private var pendingLegal: Pair<String, String>? = null
    /**
     * Command id of the registration whose outcome is unknown; only a reconcile call carrying this
     * same id clears registrationUncertain.
     */
    private var uncertainCommandId: String? = null
    /**
     * Actor id from bootstrap; revalidate requires the fresh decision to name the same actor, and
     * it keys clubSelectionStore.
     */
    private var activeActorId: String? = null
    /**
     * Set by backToClubDiscovery; while true for the same actor, admit does not reopen the
     * previous club, and it is cleared once a club home loads.
     */
    private var clubChangePending: Boolean = false
    /**
     * The cached snapshot plus the actor and session it was read under; synchronizeClubSnapshot
     * offers it as previous only when all three still match.
     */
    private var clubCache: ClubSnapshot? = null
    private var clubCacheActorId: String? = null
    private var clubCacheSession: SessionMaterial? = null
    /**
     * Once set, further registrations are refused until a reconcile call with the matching command
     * id; none of the resets clear it.
     */
    private var registrationUncertain: Boolean = false

    val state: StateFlow<AccountViewState> = mutable.asStateFlow()
    /**
     * These flags only report whether the optional gateway was supplied; the matching calls still
     * check route, role and session.
     */
    val presidentEventEditingAvailable: Boolean get() = presidentEventsGateway != null
    val footballSnapshotAvailable: Boolean get() = footballGateway != null
    val clubSnapshotAvailable: Boolean get() = clubSnapshotGateway != null

    private fun clearClubSnapshotCache() {
        // The three cache fields are always cleared together, so a snapshot never outlives the
        // actor and session it belongs to.
        clubCache = null; clubCacheActorId = null; clubCacheSession = null
    }

    suspend fun showRegistration() {
        // The epoch bump makes any in-flight operation discard its result before the session is
        // dropped and the route switches to REGISTRATION.
        guard.withLock {
            epoch += 1
            material = null; persistent = false; pendingLegal = null; activeActorId = null; clubChangePending = false
            clearClubSnapshotCache()
            // A storage failure is shown as SECURE_STORAGE_UNAVAILABLE while local state is still
            // cleared; without a store, secureStore?.clear() yields null and counts as success.
            val cleared = runCatching { secureStore?.clear() }.isSuccess
            mutable.value = AccountViewState(
                route = AccountRoute.REGISTRATION,
                error = if (cleared) null else AccountError.SECURE_STORAGE_UNAVAILABLE,
            )
        }
    }

    suspend fun returnToLogin() {
        // Only the local session is dropped here; nothing is revoked remotely, unlike logout.
        resetLocal(remoteUncertain = false)
    }

    suspend fun signupReturned() {
        // Same reset as returnToLogin, leaving the user at the default route to sign in after
        // confirming the email.
        resetLocal(remoteUncertain = false)
    }

    // Drops the local session and returns the material that was active before.
    private suspend fun resetLocal(remoteUncertain: Boolean) = guard.withLock {
        // Raising the epoch first turns every running operation's later write-back into a no-op.
        epoch += 1
        val previous = material
        material = null; persistent = false; pendingLegal = null; activeActorId = null; clubChangePending = false
        clearClubSnapshotCache()
        val cleared = runCatching { secureStore?.clear() }.isSuccess
        // The fresh state keeps AccountViewState's defaults, carrying only the remote-logout flag
        // and a possible storage error.
        mutable.value = AccountViewState(
            remoteLogoutUncertain = remoteUncertain,
            error = if (cleared) null else AccountError.SECURE_STORAGE_UNAVAILABLE,
        )
        // Returned so logout can revoke the session just dropped; null when nobody was signed in.
        previous
    }

    // Returns the new generation, or null when already busy or no gateway is configured.
    private suspend fun begin(): Long? = guard.withLock {
        // Only one begin-guarded operation runs at a time: while busy the caller gets null and
        // simply returns without touching state.
        if (mutable.value.busy) return@withLock null
        if (gateway == null) {
            mutable.value = mutable.value.copy(busy = false, error = AccountError.NOT_CONFIGURED)
            return@withLock null
        }
        // Example: epoch 4 becomes 5, busy is set and 5 is returned; if returnToLogin then raises
        // epoch to 6, every write guarded by generation 5 is skipped.
        epoch += 1; mutable.value = mutable.value.copy(busy = true, error = null); epoch
    }

    private suspend fun failed(generation: Long, error: AccountError, retryAfterSeconds: Long? = null) =
        guard.withLock {
            // A stale generation changes nothing, so a newer operation's busy flag is not cleared;
            // the session itself is kept either way.
            if (epoch == generation) mutable.value =
                mutable.value.copy(busy = false, error = error, retryAfterSeconds = retryAfterSeconds)
        }

    private suspend fun invalidateIfCurrent(generation: Long, error: AccountError) = guard.withLock {
        // Ignored when a newer generation has started, so an old failure cannot end a newer
        // session.
        if (epoch != generation) return@withLock
        epoch += 1
        material = null; persistent = false; pendingLegal = null; activeActorId = null; clubChangePending = false
        clearClubSnapshotCache()
        val cleared = runCatching { secureStore?.clear() }.isSuccess
        mutable.value = AccountViewState(
            error = if (cleared) error else AccountError.SECURE_STORAGE_UNAVAILABLE,
        )
    }

    /**
     * NonCancellable lets the lock still be taken while the calling coroutine is being cancelled.
     */
    private suspend fun cancelled(generation: Long) = withContext(NonCancellable) {
        guard.withLock {
            if (epoch != generation) return@withContext
            epoch += 1
            // Drops the in-memory session and shows UNAVAILABLE, but leaves persistent,
            // pendingLegal, secure storage and the club cache as they are.
            material = null; activeActorId = null; clubChangePending = false
            mutable.value = AccountViewState(
                error = AccountError.UNAVAILABLE,
            )
        }
    }

    // Takes the guard, checks for an uncertain earlier attempt, validates legal consent,
    // sends the registration and reports its outcome.
    suspend fun register(command: RegistrationCommand, reconcile: Boolean) {
        // The early returns inside this withLock leave register itself, because withLock is
        // inline.
        guard.withLock {
            if (registrationUncertain) {
                // Reconciling with the same commandId clears the flag and lets the same command be
                // sent again; any other command is refused with REGISTRATION_UNCERTAIN.
                if (reconcile && uncertainCommandId == command.commandId) {
                    registrationUncertain = false
                } else {
                    mutable.value = mutable.value.copy(
                        error = AccountError.REGISTRATION_UNCERTAIN,
                    )
                }
            }
            if (material != null) return
            if (registrationUncertain) return
        }
        // Both documents must be accepted or presented and have distinct, non-blank version ids;
        // for example terms and notice both versioned "v1" fail with LEGAL_REQUIRED.
        if (
            !command.legal.termsAccepted ||
            !command.legal.privacyNoticePresented ||
            command.legal.termsVersionId.isBlank() ||
            command.legal.privacyNoticeVersionId.isBlank() ||
            command.legal.termsVersionId == command.legal.privacyNoticeVersionId
        ) {
            guard.withLock { mutable.value = mutable.value.copy(error = AccountError.LEGAL_REQUIRED) }
            return
        }
        // begin returns null when busy or without a gateway, so the non-null assertion below
        // cannot fail.
        val generation = begin() ?: return

        try {
            gateway!!.register(command, SIGNUP_RETURN)
            guard.withLock {
                if (epoch == generation) {
                    material = null
                    activeActorId = null
                    persistent = false
                    // Success leaves no session and routes to EMAIL_PENDING; the user signs in
                    // only after confirming the email.
                    mutable.value = AccountViewState(route = AccountRoute.EMAIL_PENDING)
                }
            }
        } catch (cancel: CancellationException) {
            // The request may already have reached the server, so the attempt is marked uncertain
            // under NonCancellable before the cancellation is handled.
            withContext(NonCancellable) {
                guard.withLock {
                    registrationUncertain = true
                    uncertainCommandId = command.commandId
                }
            }
            cancelled(generation); throw cancel
        } catch (failure: AccountFailure) {
            // Only this code marks the attempt uncertain; other AccountFailure codes are reported
            // as plain errors.
            if (failure.code == AccountError.REGISTRATION_UNCERTAIN) guard.withLock {
                registrationUncertain = true
                uncertainCommandId = command.commandId
            }
            failed(generation, failure.code, failure.retryAfterSeconds)
        } catch (_: Exception) {
            // An unexpected exception gives no outcome, so the attempt is treated as uncertain.
            guard.withLock {
                registrationUncertain = true
                uncertainCommandId = command.commandId
            }
            failed(generation, AccountError.REGISTRATION_UNCERTAIN)
        }
    }

    // Signs in once: does nothing while a session is held, rejects blank input and
    // remembered sessions without secure storage, then admits or records the failure.
    suspend fun login(credentials: Credentials, remember: Boolean, legalConfirmed: Boolean) {
        // Returning inside the lock leaves login, so a held session makes this call a no-op.
        guard.withLock { if (material != null) return }

        if (credentials.email.isBlank() || credentials.password.isBlank()) {
            guard.withLock {
                mutable.value = mutable.value.copy(
                    error = AccountError.INVALID_INPUT,
                )
            }

            return
        }

        // Remembering a session requires both the persistence permission and a secure store; admit
        // later relies on this when it writes with secureStore!!.
        if (remember && (!persistenceAdmitted || secureStore == null)) {
            guard.withLock {
                mutable.value =
                    mutable.value.copy(
                        error = AccountError.SECURE_STORAGE_UNAVAILABLE,
                    )
            }

            return
        }

        val generation = begin() ?: return

        try {
            val session = gateway!!.login(credentials)

            // Failures thrown inside admit, such as EMAIL_UNVERIFIED or IDENTITY_DENIED, reach the
            // handlers below.
            admit(generation, session, remember, legalConfirmed)
        } catch (cancellation: CancellationException) {
            cancelled(generation)
            throw cancellation
        } catch (expected: AccountFailure) {
            failed(generation, expected.code)
        } catch (unexpected: Exception) {
            // Any other exception is shown as UNAVAILABLE and keeps whatever session state exists.
            failed(generation, AccountError.UNAVAILABLE)
        }
    }

    // Admits a session: checks the session tokens, applies any pending legal review,
    // bootstraps the account, then stores the session and refreshes the club view.
    private suspend fun admit(
        epochAtStart: Long,
        session: SessionMaterial,
        remember: Boolean,
        legalConfirmed: Boolean = false,
    ) {
        // Blank tokens are treated as an expired session before any gateway call is made.
        if (session.accessToken.isBlank() || session.refreshToken.isBlank()) {
            throw AccountFailure(AccountError.SESSION_EXPIRED)
        }
        // The legal review is fetched before bootstrap, so a required terms update stops admission
        // before the actor is loaded.
        val legal = legalGateway?.current(session)?.also { review ->
            review.requireComplete()
            // With a terms update pending, the session is held in memory only, with no storage
            // write and no bootstrap; when legalConfirmed is set, confirmLegalDocuments records
            // consent and re-enters admit.
            if (review.status == LegalGateStatus.TERMS_UPDATE_REQUIRED) {
                guard.withLock {
                    if (epochAtStart == epoch) {
                        material = session
                        persistent = remember
                        mutable.value = AccountViewState(
                            route = AccountRoute.LEGAL_REVIEW,
                            legalReview = review,
                        )
                    }
                }
                if (legalConfirmed) confirmLegalDocuments(epochAtStart, session, remember, review)
                // Admission resumes only after consent, through confirmLegalDocuments or
                // recordLegal.
                return
            }
        }
        // Bootstrap must report a verified email, a ready identity and allowed discovery,
        // otherwise the matching failure is thrown.
        val actor = gateway!!.bootstrap(session)
        if (!actor.verifiedEmail) throw AccountFailure(AccountError.EMAIL_UNVERIFIED)
        if (!actor.identityReady || !actor.discoveryAllowed) throw AccountFailure(AccountError.IDENTITY_DENIED)

        // A pending club change for the same actor means no club is reopened.
        val retainedReturn = guard.withLock {
            (clubChangePending && actor.actorId == activeActorId) to
                (if (actor.actorId == activeActorId) mutable.value.selectedClub?.id else null)
        }
        // Reads as: pending change gives null, else the retained club, else the stored selection.
        // Example: same actor with club "c1" shown and nothing pending reopens "c1"; a different
        // actor falls back to the store, whose failures become null.
        val clubId = if (retainedReturn.first) null else retainedReturn.second
            ?: actor.actorId?.let { actorId -> runCatching { clubSelectionStore?.read(actorId) }.getOrNull() }

        guard.withLock {
            // A newer generation wins and this admission is dropped without writing storage.
            if (epochAtStart != epoch) return
            try {
                // Not remembering also clears any previously stored session, so a restore cannot
                // revive it.
                if (remember) secureStore!!.write(session) else secureStore?.clear()
            } catch (_: Exception) {
                // A storage failure leaves the user signed out with the storage error, without
                // raising the epoch.
                material = null
                activeActorId = null
                persistent = false
                mutable.value = AccountViewState(
                    error = AccountError.SECURE_STORAGE_UNAVAILABLE,
                )
                return
            }
            // A new session object makes any cached snapshot unusable, since the cache is tied to
            // the session by identity.
            clearClubSnapshotCache()
            material = session
            activeActorId = actor.actorId
            persistent = remember
            // An informational notice is carried along only when it still has to be presented.
            mutable.value = AccountViewState(
                route = AccountRoute.CLUB_DISCOVERY,
                legalReview = legal?.takeIf { it.noticePresentationRequired },
            )
        }
        // A club that fails to reopen does not cost the session; the user lands on discovery with
        // UNAVAILABLE instead.
        if (clubId != null && onboardingGateway != null) {
            try {
                updateClubView(epochAtStart, session, clubId, actor.actorId)
            } catch (thrown: CancellationException) {
                // Cancellation passes through to the caller, whose own handler then records it.
                throw thrown
            } catch (_: Exception) {
                guard.withLock {
                    if (epochAtStart == epoch) {
                        mutable.value = mutable.value.copy(
                            route = AccountRoute.CLUB_DISCOVERY,
                            selectedClub = null,
                            error = AccountError.UNAVAILABLE,
                        )
                    }
                }
            }
        }
    }

    suspend fun revalidate() {
        // Signed-out state makes revalidation a no-op.
        val current = guard.withLock { material } ?: return
        val generation = begin() ?: return
        try {
            // A rejected session gets one retry with refreshed credentials.
            val (verification, active) =
                try {
                    // Only a credential or expiry failure triggers one refresh and a second check;
                    // a failing refresh, or any other code, propagates to the handlers below.
                    verify(current) to current
                } catch (failure: AccountFailure) {
                    if (failure.code in setOf(AccountError.INVALID_CREDENTIALS, AccountError.SESSION_EXPIRED)) {
                        val refreshed = gateway!!.refresh(current)
                        verify(refreshed) to refreshed
                    } else {
                        throw failure
                    }
                }
            val (review, decision) = verification
            // Actor, route and selected club are read together under the lock, and the rest is
            // skipped if a newer generation has started.
            val context = guard.withLock {
                if (epoch == generation) {
                    val value = mutable.value
                    Triple(activeActorId, value.route, value.selectedClub?.id)
                } else {
                    null
                }
            } ?: return
            // The refreshed identity must be the same actor that was admitted, otherwise the
            // session is dropped through IDENTITY_DENIED.
            if (context.first != decision.actorId) {
                throw AccountFailure(AccountError.IDENTITY_DENIED)
            }
            val requestedClubId = context.third
            // The club entry is reloaded only when a club is open on HOME or CLUB_ENTRY and no
            // terms update is pending.
            val entry = if (
                review?.status != LegalGateStatus.TERMS_UPDATE_REQUIRED &&
                context.second in setOf(AccountRoute.HOME, AccountRoute.CLUB_ENTRY) &&
                requestedClubId != null
            ) {
                val onboarding = onboardingGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
                onboarding.entry(active, requestedClubId)
            } else {
                null
            }
            // A home is fetched only for these two roles; any other role keeps the user at club
            // entry.
            val home = if (entry?.homeRole in setOf("PRESIDENT", "SOCIO")) {
                val onboarding = onboardingGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
                val clubId = requestedClubId ?: throw AccountFailure(AccountError.IDENTITY_DENIED)
                onboarding.home(active, clubId)
            } else {
                null
            }
            // A home whose role or club differs from the entry is rejected as UNAVAILABLE.
            if (home != null && (home.role != entry?.homeRole || home.clubId != requestedClubId)) {
                throw AccountFailure(AccountError.UNAVAILABLE)
            }
            guard.withLock {
                if (epoch != generation) return
                // Reference inequality means refresh produced new tokens; they are persisted only
                // for remembered sessions.
                if (active !== current && persistent) {
                    try {
                        secureStore?.write(active)
                    } catch (_: Exception) {
                        // When the refreshed tokens cannot be stored, the session ends and the
                        // epoch is raised so no other result is applied.
                        epoch += 1
                        material = null
                        activeActorId = null
                        persistent = false
                        clearClubSnapshotCache()
                        mutable.value = AccountViewState(error = AccountError.SECURE_STORAGE_UNAVAILABLE)
                        return
                    }
                }
                material = active
                val currentView = mutable.value
                when {
                    // A required terms update overrides any club view and clears the cache.
                    review?.status == LegalGateStatus.TERMS_UPDATE_REQUIRED -> {
                        clearClubSnapshotCache()
                        mutable.value =
                            AccountViewState(
                                AccountRoute.LEGAL_REVIEW,
                                false,
                                legalReview = review,
                            )
                    }
                    // The entry loaded but gave no home, so the user stays at CLUB_ENTRY for that
                    // club.
                    entry != null -> {
                        if (home == null) {
                            clearClubSnapshotCache()
                            // Forget a stored club selection that no longer leads to a home.
                            runCatching {
                                activeActorId?.let { actorId ->
                                    if (clubSelectionStore?.read(actorId) == context.third) {
                                        clubSelectionStore?.clear(actorId)
                                    }
                                }
                            }
                        }
                        mutable.value =
                            currentView.copy(
                                if (home != null) AccountRoute.HOME else AccountRoute.CLUB_ENTRY,
                                false,
                                null,
                                selectedClub = entry.club,
                                clubEntry = entry,
                                home = home,
                            )
                    }
                    else ->
                        mutable.value =
                            currentView.copy(
                                currentView.route,
                                false,
                                null,
                            )
                }
            }
        } catch (e: CancellationException) {
            withContext(NonCancellable) {
                failed(generation, AccountError.UNAVAILABLE)
            }
            throw e
        } catch (failure: AccountFailure) {
            // UNAVAILABLE and RATE_LIMITED are treated as transient and keep the session; every
            // other code, including the actor mismatch, drops it.
            if (failure.code in setOf(AccountError.UNAVAILABLE, AccountError.RATE_LIMITED)) {
                failed(generation, failure.code, failure.retryAfterSeconds)
            } else {
                invalidateIfCurrent(generation, failure.code)
            }
        } catch (_: Exception) {
            failed(generation, AccountError.UNAVAILABLE)
        }
    }

    /**
     * Returns the legal review (null without a legal gateway) and the bootstrap decision; unlike
     * admit it also requires a non-null actor id.
     */
    private suspend fun verify(material: SessionMaterial): Pair<LegalReview?, BootstrapDecision> {
        val review = legalGateway?.current(material)?.also { it.requireComplete() }
        val decision = gateway!!.bootstrap(material)
        if (!decision.verifiedEmail) throw AccountFailure(AccountError.EMAIL_UNVERIFIED)
        if (!decision.identityReady || !decision.discoveryAllowed || decision.actorId == null) {
            throw AccountFailure(AccountError.IDENTITY_DENIED)
        }
        return review to decision
    }

    suspend fun restore() {
        // Restoring is silently skipped unless persistence is admitted and a store exists.
        if (!persistenceAdmitted || secureStore == null) return
        val generation = begin() ?: return
        try {
            // An empty store is reported as SESSION_EXPIRED through failed, so no storage is
            // cleared here.
            val stored = secureStore.read() ?: run {
                failed(generation, AccountError.SESSION_EXPIRED)
                return
            }
            // The stored tokens are refreshed before use, and the refreshed pair replaces them in
            // storage.
            val fresh = gateway!!.refresh(stored)
            // Only persist the refreshed session if no newer generation has started meanwhile.
            guard.withLock { if (epoch == generation) secureStore.write(fresh) }
            // remember is true, so admit writes the session to storage once more and keeps it
            // persistent.
            admit(generation, fresh, remember = true)
        } catch (cancel: CancellationException) {
            cancelled(generation)
            throw cancel
        } catch (failure: AccountFailure) {
            // Transient codes keep whatever is stored; any other code clears the stored session.
            if (failure.code in setOf(AccountError.UNAVAILABLE, AccountError.RATE_LIMITED)) {
                failed(generation, failure.code)
            } else {
                invalidateIfCurrent(generation, failure.code)
            }
        } catch (_: Exception) {
            failed(generation, AccountError.UNAVAILABLE)
        }
    }

    private suspend fun confirmLegalDocuments(
        generation: Long,
        session: SessionMaterial,
        remember: Boolean,
        review: LegalReview,
    ): Unit {
        // Terms and privacy notice must both be present, otherwise the consent state is reported
        // as uncertain.
        val legal = legalGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
        val terms = review.terms ?: throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
        val notice = review.privacy ?: throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
        // Terms are accepted before the notice is presented, each with its own command key.
        for ((prefix, document) in listOf("TERMS:" to terms, "NOTICE:" to notice)) {
            val key = guard.withLock {
                // A stale generation makes the lambda yield null, which returns from the whole
                // function.
                if (epoch != generation) return@withLock null
                val pending = pendingLegal
                // Skip the terms while a notice command is pending.
                if (prefix == "TERMS:" && pending?.first == "NOTICE:${notice.id}") return@withLock ""
                // A pending command for a different document means an earlier call's outcome is
                // unknown, so the flow stops with LEGAL_UNCERTAIN.
                if (pending != null && pending.first != prefix + document.id) throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
                // The command id is made once per document and reused on retry. Example: first run
                // creates a key for the terms, accepts, clears it, then repeats for the notice.
                if (pending == null) pendingLegal = (prefix + document.id) to newLegalCommandId()
                pendingLegal!!.second
            } ?: return
            // The empty key marks the terms as skipped while the notice is pending.
            if (key.isEmpty()) continue
            if (prefix == "TERMS:") legal.accept(session, key, document) else legal.present(session, key, document)
            // Cleared only after the gateway call returns, so a failed call keeps the key for the
            // next attempt.
            guard.withLock { if (epoch == generation) pendingLegal = null }
        }
        // admit fetches the review again; without legalConfirmed it parks at LEGAL_REVIEW if the
        // update is still required.
        admit(generation, session, remember)
    }

    suspend fun confirmCurrentDocuments() {
        // Proceeds only while a session is held under a review that demands a terms update; the
        // session, remember flag and review are taken together.
        val current = guard.withLock {
            val session = material
            val review = mutable.value.legalReview
            if (session != null && review != null && review.status == LegalGateStatus.TERMS_UPDATE_REQUIRED) Triple(session, persistent, review) else null
        } ?: return
        val generation = begin() ?: return
        try { confirmLegalDocuments(generation, current.first, current.second, current.third) }
        catch (e: CancellationException) { withContext(NonCancellable) { failed(generation, AccountError.LEGAL_UNCERTAIN) }; throw e }
        catch (failure: AccountFailure) {
            // Credential failures end the session; every other failure leaves it at
            // LEGAL_UNCERTAIN.
            if (failure.code in setOf(AccountError.INVALID_CREDENTIALS, AccountError.SESSION_EXPIRED)) invalidateIfCurrent(generation, failure.code)
            else failed(generation, AccountError.LEGAL_UNCERTAIN)
        } catch (_: Exception) { failed(generation, AccountError.LEGAL_UNCERTAIN) }
    }

    suspend fun dismissInformationalNotice() {
        guard.withLock {
            val review = mutable.value.legalReview
            // Only a review with CURRENT status can be dismissed; a pending terms update stays
            // shown.
            if (review?.status == LegalGateStatus.CURRENT) mutable.value = mutable.value.copy(legalReview = null)
        }
    }

    /**
     * Accepts the terms of the review currently on screen.
     */
    suspend fun acceptCurrentTerms() = recordLegal(terms = true)

    /**
     * Records presentation of the privacy notice of the review currently on screen.
     */
    suspend fun presentCurrentPrivacy() = recordLegal(terms = false)

    private suspend fun recordLegal(terms: Boolean) {
        val cached = guard.withLock { material }
        if (cached == null) return
        val gateway = legalGateway ?: return
        // Without a session, a legal gateway or the requested document, the call does nothing.
        val text = guard.withLock { mutable.value.legalReview }.let { review ->
            if (terms) review?.terms else review?.privacy
        } ?: return
        // Example: a terms document with id "t7" gives the key "TERMS:t7".
        val versionID = "${if (terms) "TERMS" else "NOTICE"}:${text.id}"
        // One command id per legal text version; a different version still pending leaves the outcome uncertain.
        val commandID = guard.withLock {
            val stored = pendingLegal
            if (stored != null && stored.first != versionID) {
                // A pending command for another document blocks this one, and return exits
                // recordLegal before begin.
                mutable.value = mutable.value.copy(error = AccountError.LEGAL_UNCERTAIN)
                return
            }
            if (stored == null) pendingLegal = versionID to newLegalCommandId()
            pendingLegal!!.second
        }
        // The key is reserved before begin, so if busy it stays pending and the next attempt
        // reuses its command id.
        val generation = begin() ?: return
        try {
            if (terms) gateway.accept(cached, commandID, text)
            else gateway.present(cached, commandID, text)
            guard.withLock {
                if (epoch == generation) pendingLegal = null
            }
            // On success the same session is admitted again with its remember flag, which
            // re-checks the legal review.
            admit(generation, cached, persistent)
        } catch (cause: CancellationException) {
            withContext(NonCancellable) { failed(generation, AccountError.LEGAL_UNCERTAIN) }
            throw cause
        } catch (cause: AccountFailure) {
            // Credential failures end the session; any other outcome of the legal call is reported
            // as uncertain.
            if (cause.code == AccountError.INVALID_CREDENTIALS || cause.code == AccountError.SESSION_EXPIRED) {
                invalidateIfCurrent(generation, cause.code)
            } else {
                failed(generation, AccountError.LEGAL_UNCERTAIN)
            }
        } catch (_: Exception) {
            failed(generation, AccountError.LEGAL_UNCERTAIN)
        }
    }

    suspend fun recover(email: String) {
        // A blank address is rejected before begin, so no generation is used.
        if (email.isBlank()) {
            guard.withLock {
                mutable.value = mutable.value.copy(error = AccountError.INVALID_INPUT)
            }
            return
        }
        val generation = begin() ?: return
        try {
            gateway!!.recover(email)
            guard.withLock {
                if (epoch == generation) {
                    // Only the recovery flag changes; any held session stays.
                    mutable.value = mutable.value.copy(busy = false, recoveryRequested = true)
                }
            }
        } catch (cause: CancellationException) {
            cancelled(generation)
            throw cause
        } catch (_: Exception) {
            // Every non-cancellation failure is shown as RECOVERY_UNAVAILABLE.
            failed(generation, AccountError.RECOVERY_UNAVAILABLE)
        }
    }

    suspend fun logout() {
        // The local session ends first; with no previous session there is nothing to revoke.
        val revokedMaterial = resetLocal(false) ?: return
        // Captured after the reset so a later operation raising the epoch suppresses the uncertain
        // flag below.
        val myEpoch = guard.withLock { epoch }
        try {
            gateway?.revoke(revokedMaterial)
            // A successful revoke returns before the flag is set.
            return
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // The remote revoke failed; flagged in the view state below.
        }
        // Only set if no newer generation started while the revoke was running.
        guard.withLock { if (epoch == myEpoch) mutable.value = mutable.value.copy(remoteLogoutUncertain = true) }
    }

    // Searches clubs through the discovery gateway while the discovery route is shown.
    suspend fun searchClubs(query: String) {
        // Search is allowed only on the discovery route with a session.
        val currentMaterial = guard.withLock {
            if (mutable.value.route != AccountRoute.CLUB_DISCOVERY) null else material
        } ?: return
        val generation = begin() ?: return
        // Old results are cleared at once, so a stale list is not shown while the search runs.
        guard.withLock {
            if (epoch == generation) {
                mutable.value = mutable.value.copy(
                    clubs = emptyList(),
                )
            }
        }
        try {
            val gateway = discoveryGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
            val candidates = gateway.search(currentMaterial, query)
            guard.withLock {
                if (epoch != generation) return
                mutable.value = mutable.value.copy(
                    busy = false,
                    clubs = candidates,
                )
            }
        } catch (failure: CancellationException) {
            cancelled(generation)
            throw failure
        } catch (failure: AccountFailure) {
            // These codes mean the session can no longer be used, so it is dropped; others are
            // shown and keep it.
            if (failure.code in setOf(
                    AccountError.INVALID_CREDENTIALS,
                    AccountError.IDENTITY_DENIED,
                    AccountError.SESSION_EXPIRED,
                )
            ) {
                invalidateIfCurrent(generation, failure.code)
            } else {
                failed(generation, failure.code)
            }
        } catch (_: Exception) {
            failed(generation, AccountError.UNAVAILABLE)
        }
    }

    /**
     * Returns session and selected club only while a club view (CLUB_ENTRY or HOME) is open.
     */
    private suspend fun selectedAuthorizedClub(): Pair<SessionMaterial, DiscoveryClub>? = guard.withLock {
        val current = mutable.value
        val currentMaterial = material
        val club = current.selectedClub
        if (
            currentMaterial != null &&
            club != null &&
            current.route in setOf(AccountRoute.CLUB_ENTRY, AccountRoute.HOME)
        ) {
            currentMaterial to club
        } else {
            null
        }
    }

    /**
     * Loads a club's entry, then its home when the entry names a role, and applies both under the
     * caller's generation; gateway failures propagate to the caller.
     */
    private suspend fun updateClubView(epochAtStart: Long, session: SessionMaterial, clubId: String, actorId: String?) {
        val gateway = onboardingGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
        val entry = gateway.entry(session, clubId)
        // A "NONE" role skips the home call entirely.
        val home = if (entry.homeRole == "NONE") null else gateway.home(session, clubId)
        // A home for a different role than the entry announced is rejected.
        if (home != null && home.role != entry.homeRole) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
        guard.withLock {
            // A newer generation owns the state, so this result is dropped unapplied.
            if (epoch != epochAtStart) return
            if (home != null) {
                // On club switch, discard old club snapshot from cache.
                if (clubCache?.clubId != clubId) {
                    clearClubSnapshotCache()
                }
            } else {
                clearClubSnapshotCache()
            }
            // Persist the selected club only when both entry and home loaded; store errors are ignored.
            if (actorId != null) {
                runCatching {
                    if (home != null) {
                        // Entry and Home succeeded → persist this club selection for the actor.
                        clubSelectionStore?.write(actorId, entry.club.id)
                    } else {
                        // No home for this club → clear ONLY if the stored selection points to this club.
                        val existing = clubSelectionStore?.read(actorId)
                        if (existing == clubId) {
                            clubSelectionStore?.clear(actorId)
                        }
                    }
                }
            }
            // A loaded home completes the club change, so admit may reopen this club again.
            if (home != null) {
                clubChangePending = false
            }
            // busy is cleared here because callers do not call failed on success.
            mutable.value = mutable.value.copy(
                route = if (home != null) AccountRoute.HOME else AccountRoute.CLUB_ENTRY,
                busy = false,
                selectedClub = entry.club,
                clubEntry = entry,
                home = home,
            )
        }
    }

    suspend fun chooseClub(club: DiscoveryClub) {
        val session = guard.withLock {
            // Only a club from the current search results can be chosen; return exits chooseClub.
            if (mutable.value.route != AccountRoute.CLUB_DISCOVERY || club.id !in mutable.value.clubs.map { it.id }) return
            material
        } ?: return
        val generation = begin() ?: return
        try {
            // The actor is read under the lock just before the load.
            updateClubView(generation, session, club.id, guard.withLock { activeActorId })
        } catch (error: CancellationException) {
            // Record the failure even though the caller was cancelled, then rethrow.
            withContext(NonCancellable) { failed(generation, AccountError.UNAVAILABLE) }
            throw error
        } catch (error: AccountFailure) {
            failed(generation, error.code)
        } catch (error: Exception) {
            failed(generation, AccountError.UNAVAILABLE)
        }
    }

    suspend fun refreshSelectedClub() {
        // Reloads the open club with the current session; nothing happens without one.
        val (session, club) = selectedAuthorizedClub() ?: return
        val generation = begin() ?: return
        try { updateClubView(generation, session, club.id, guard.withLock { activeActorId }) }
        catch (error: CancellationException) {
            withContext(NonCancellable) { failed(generation, AccountError.UNAVAILABLE) }
            throw error
        }
        catch (error: AccountFailure) { failed(generation, error.code) }
        catch (error: Exception) { failed(generation, AccountError.UNAVAILABLE) }
    }

    suspend fun requestClubRole(president: Boolean) {
        val (selectedMaterial, selectedClub) = selectedAuthorizedClub() ?: return
        // Requests are only sent from the club entry screen.
        if (mutable.value.route != AccountRoute.CLUB_ENTRY) return
        val startEpoch = begin() ?: return
        try {
            // The lambda runs only when the gateway is null and throws AccountFailure itself.
            val gateway = requireNotNull(onboardingGateway) { throw AccountFailure(AccountError.UNAVAILABLE) }
            if (president) gateway.requestPresident(selectedMaterial, selectedClub.id) else gateway.requestSocio(selectedMaterial, selectedClub.id)
            val clubId = selectedClub.id
            // The actor is read under the lock, the club view is refreshed outside of it.
            val actorId = guard.withLock { activeActorId }
            // Reloading may move the user straight to HOME if the request was approved at once.
            updateClubView(startEpoch, selectedMaterial, clubId, actorId)
            guard.withLock {
                // The confirmation appears only if the user is still at CLUB_ENTRY for this
                // generation.
                if (epoch == startEpoch && mutable.value.route == AccountRoute.CLUB_ENTRY) {
                    // The message text depends on which role was requested.
                    mutable.value = mutable.value.copy(clubMessage = if (president) "Richiesta Presidente inviata all’Owner." else "Richiesta Socio inviata. Attendi l’approvazione del Presidente.")
                }
            }
        } catch (e: CancellationException) {
            withContext(NonCancellable) { failed(startEpoch, AccountError.UNAVAILABLE) }
            throw e
        } catch (e: AccountFailure) { failed(startEpoch, e.code) } catch (_: Exception) { failed(startEpoch, AccountError.UNAVAILABLE) }
    }

    suspend fun synchronizeFootball(): FootballSnapshot {
        // Not begin-guarded, so busy is untouched; the checks throw to the caller instead of
        // updating the state.
        val request = guard.withLock {
            val current = mutable.value
            val currentMaterial = material
            val actor = activeActorId
            val club = current.selectedClub
            // Requires a HOME view for a president or socio whose home club is the selected club,
            // plus an actor and session.
            if (footballGateway == null || current.route != AccountRoute.HOME || current.home?.role !in setOf("PRESIDENT", "SOCIO") ||
                actor == null || club == null || currentMaterial == null || current.home?.clubId != club.id) throw AccountFailure(AccountError.IDENTITY_DENIED)
            // The epoch is captured with the request so the result can be checked against later
            // changes.
            epoch to Triple(currentMaterial, club.id, actor)
        }
        val snapshot = footballGateway!!.synchronize(request.second.first, request.second.second, request.second.third)
        guard.withLock {
            val current = mutable.value
            // The snapshot is returned only if epoch, route, club and actor are unchanged;
            // otherwise the caller gets IDENTITY_DENIED.
            if (epoch != request.first || current.route != AccountRoute.HOME || current.selectedClub?.id != request.second.second || activeActorId != request.second.third) throw AccountFailure(AccountError.IDENTITY_DENIED)
        }
        return snapshot
    }

    suspend fun synchronizeClubSnapshot(): ClubSnapshot {
        // Same preconditions as the football read, evaluated under the lock.
        val context = guard.withLock {
            val current = mutable.value
            val material = material
            val actorId = activeActorId
            val selectedClub = current.selectedClub
            if (clubSnapshotGateway == null ||
                current.route != AccountRoute.HOME ||
                current.home?.role !in setOf("PRESIDENT", "SOCIO") ||
                selectedClub == null ||
                actorId == null ||
                material == null
            ) throw AccountFailure(AccountError.IDENTITY_DENIED)
            if (current.home?.clubId != selectedClub.id) {
                throw AccountFailure(AccountError.IDENTITY_DENIED)
            }
            // The cached snapshot is offered as previous only for the same actor, the same session
            // object and the same club.
            val previous = clubCache?.takeIf {
                clubCacheActorId == actorId &&
                    clubCacheSession === material &&
                    it.clubId == selectedClub.id
            }
            ClubReadContext(epoch, material, actorId, selectedClub.id, previous)
        }
        val synchronized = try {
            checkNotNull(clubSnapshotGateway).synchronize(
                session = context.session,
                clubId = context.clubId,
                previous = context.previous
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: AccountFailure) {
            // These two codes end the session if the read's generation is still current; the
            // failure is rethrown in every case.
            if (failure.code in setOf(AccountError.SESSION_EXPIRED, AccountError.IDENTITY_DENIED)) {
                invalidateIfCurrent(context.epoch, failure.code)
            }
            throw failure
        }
        return guard.withLock {
            // The result only counts if account, session and club are unchanged since the read started.
            val current = mutable.value
            // The result counts only if account, session and club are unchanged; otherwise
            // IDENTITY_DENIED is thrown and the cache is left unchanged.
            if (epoch != context.epoch ||
                current.route != AccountRoute.HOME ||
                current.home?.clubId != context.clubId ||
                current.selectedClub?.id != context.clubId ||
                activeActorId != context.actorId ||
                material !== context.session
            ) throw AccountFailure(AccountError.IDENTITY_DENIED)
            // The cache is stored with its actor and session so the next read can pass it as
            // previous.
            clubCache = synchronized
            clubCacheActorId = context.actorId
            clubCacheSession = context.session
            synchronized
        }
    }

    /**
     * Only a president's HOME view for the selected club, whose id matches UUID_PATTERN, gets the
     * session and club id; otherwise IDENTITY_DENIED.
     */
    private suspend fun activePresidentEventSession(): Pair<SessionMaterial, String> =
        guard.withLock {
            val current = mutable.value
            val selectedClub = current.selectedClub
            val material = material
            if (presidentEventsGateway == null ||
                current.route != AccountRoute.HOME ||
                current.home?.role != "PRESIDENT" ||
                selectedClub == null ||
                material == null ||
                current.home?.clubId != selectedClub.id ||
                !UUID_PATTERN.matches(selectedClub.id)
            ) throw AccountFailure(AccountError.IDENTITY_DENIED)
            material to selectedClub.id
        }

    /**
     * The drafts come straight from the gateway with no generation check after the call.
     */
    suspend fun presidentEventDrafts(): List<PresidentEventDraft> {
        val (material, clubId) = activePresidentEventSession()
        return checkNotNull(presidentEventsGateway).drafts(material, clubId)
    }

    /**
     * Creates a draft in the club checked by activePresidentEventSession.
     */
    suspend fun presidentCreateDraft(command: PresidentEventCommand): PresidentEventDraft {
        val (material, clubId) = activePresidentEventSession()
        return checkNotNull(presidentEventsGateway).create(material, clubId, command)
    }

    /**
     * Updates the draft with the given id in the same checked club.
     */
    suspend fun presidentUpdateDraft(
        id: String,
        command: PresidentEventCommand
    ): PresidentEventDraft {
        val (material, clubId) = activePresidentEventSession()
        return checkNotNull(presidentEventsGateway).update(material, clubId, id, command)
    }

    suspend fun backToClubDiscovery() {
        // Only from a club view: the epoch bump drops in-flight club loads, and clubChangePending
        // stops admit from reopening the club.
        guard.withLock {
            if (mutable.value.route in setOf(AccountRoute.CLUB_ENTRY, AccountRoute.HOME)) {
                epoch += 1
                clearClubSnapshotCache()
                clubChangePending = true
                // Search results and the last club entry are kept in the copy; only the selection,
                // home, message and error are reset.
                mutable.value = mutable.value.copy(
                    route = AccountRoute.CLUB_DISCOVERY,
                    selectedClub = null,
                    home = null,
                    clubMessage = null,
                    error = null
                )
            }
        }
    }

    /**
     * Values captured under the lock at the start of a club snapshot read, compared again when the
     * result comes back.
     */
    private class ClubReadContext(
        val epoch: Long,
        val session: SessionMaterial,
        val actorId: String,
        val clubId: String,
        val previous: ClubSnapshot?
    )
}

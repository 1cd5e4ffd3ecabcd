/*
 * Composes the whole app: it picks the account coordinator from the registration entry, shows a
 * splash while a stored session is restored, and then shows one screen chosen from the splash
 * state, a pending password reset, a legal review and the coordinator's route. Screen callbacks
 * launch suspend flows in the composition's coroutine scope, so a restarted effect does not cancel
 * them, but leaving the composition does. Local state lives in remembered MutableStates next to
 * the coordinator's StateFlow: the fetched public legal pair, which documents were presented, the
 * dismissed message, and the football and club snapshots. accountErrorText and accountStateMessage
 * turn errors and state flags into the Italian text the screens show.
 */
package app.lorvezo.checkpoint01

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.AccountError
import app.lorvezo.checkpoint01.account.AccountFailure
import app.lorvezo.checkpoint01.account.AccountRoute
import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.ClubSnapshot
import app.lorvezo.checkpoint01.account.FootballSnapshot
import app.lorvezo.checkpoint01.account.LegalDocumentPair
import app.lorvezo.checkpoint01.account.LegalText
import app.lorvezo.checkpoint01.account.RegistrationEntry
import app.lorvezo.checkpoint01.discovery.ClubDiscoveryScreen
import app.lorvezo.checkpoint01.discovery.ClubEntryScreen
import app.lorvezo.checkpoint01.discovery.ClubHomeScreen
import app.lorvezo.checkpoint01.discovery.RecoveryPasswordScreen
import app.lorvezo.checkpoint01.legal.LegalReviewScreen
import app.lorvezo.checkpoint01.legal.LegalTextDialog
import app.lorvezo.checkpoint01.login.BoundedDialog
import app.lorvezo.checkpoint01.login.DiagnosticStartupPolicy
import app.lorvezo.checkpoint01.login.LaunchJourney
import app.lorvezo.checkpoint01.login.LoginScreen
import app.lorvezo.checkpoint01.login.NoticeDisplayStore
import app.lorvezo.checkpoint01.login.StartDestination
import app.lorvezo.checkpoint01.login.loginTypography
import app.lorvezo.checkpoint01.registration.AuthDestination
import app.lorvezo.checkpoint01.registration.RegistrationScreen

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * App shell: splash, then the screen for the account route. Every screen callback runs its root
 * adapter in a coroutine of this composition.
 */
@Composable
internal fun LorveZoApp(
    noticeDisplayStore: NoticeDisplayStore,
    signupReturnSignal: SignupReturnSignal,
    sessionCheckSignal: SessionCheckSignal,
    registrationEntry: RegistrationEntry?,
    recoveryReturnSignal: RecoveryReturnSignal,
    onExitApp: () -> Unit,
) {
    // Without a runtime entry the coordinator has no gateway, so every operation reports
    // NOT_CONFIGURED.
    val coordinator = remember(registrationEntry) { registrationEntry?.account ?: AccountCoordinator(null) }
    // Each AccountViewState the coordinator publishes recomposes the shell; code that runs after a
    // suspension reads coordinator.state.value instead, because this delegate holds the value of
    // the last composition.
    val state by coordinator.state.collectAsState()
    // Jobs launched here belong to the composition, not to a LaunchedEffect, so they keep running
    // when the effect that started them restarts on a new key.
    val scope = rememberCoroutineScope()
    val typography = loginTypography()
    // launchState mirrors journey.state as Compose state and is replaced only by the values that
    // finishSplash and acknowledgeNotice return, so a change to the journey redraws the screen
    // only when it passes through here.
    val journey = remember(noticeDisplayStore) { LaunchJourney(noticeDisplayStore) }
    val launchState = remember(journey) { mutableStateOf(journey.state) }
    // Chooses between the login and registration forms on the login-family routes; it is kept
    // apart from the coordinator's route, so the two can disagree.
    val authDestination = remember { mutableStateOf(AuthDestination.Login) }
    // A one-off message set by local flows; it always takes precedence over the message derived
    // from the account state.
    val accountMessage = remember { mutableStateOf<String?>(null) }
    // The state whose message the user closed; there is no error-clear on the coordinator.
    val dismissedState = remember { mutableStateOf<AccountViewState?>(null) }
    // Cached after the first successful fetch and never cleared, so every later call to
    // signupDocuments returns the same pair.
    val publicLegalPair = remember { mutableStateOf<LegalDocumentPair?>(null) }
    // Set only when the dialog reports that the cached pair's terms was presented; registerFlow
    // receives this holder together with the privacy one.
    val termsPresentedId = remember { mutableStateOf<String?>(null) }
    val privacyPresentedId = remember { mutableStateOf<String?>(null) }
    // A non-null value opens LegalTextDialog, and closing the dialog sets it back to null.
    val openDocument = remember { mutableStateOf<LegalText?>(null) }
    val exitConfirmation = remember { mutableStateOf(false) }
    // The football and club snapshots, each with its error text, are cleared whenever the home
    // club changes, so one club's data is never shown under another.
    val football = remember { mutableStateOf<FootballSnapshot?>(null) }
    val footballError = remember { mutableStateOf<String?>(null) }
    val clubSnapshot = remember { mutableStateOf<ClubSnapshot?>(null) }
    val clubSnapshotError = remember { mutableStateOf<String?>(null) }

    // The splash stays for at least the minimum time and until the stored session was tried.
    LaunchedEffect(coordinator) {
        // restore runs alongside the delay, so the splash lasts as long as the longer of the two,
        // not their sum: a 300 ms restore against a 1000 ms minimum ends at about 1000 ms, and a
        // 1500 ms restore ends at about 1500 ms.
        val restoring = launch { coordinator.restore() }
        delay(DiagnosticStartupPolicy.MinimumSplashMillis)
        restoring.join()
        // No stored session is the normal cold start, not something to report.
        if (coordinator.state.value.error == AccountError.SESSION_EXPIRED) dismissedState.value = coordinator.state.value
        // Called only after the restore has joined, so the first screen after the splash already
        // sees the restored route.
        launchState.value = journey.finishSplash()
    }
    // The effect reruns on every change of pendingLogin and acts only when it is true; the signal
    // is consumed before the flow starts, and the login form is forced so a user on the
    // registration form lands on login.
    LaunchedEffect(signupReturnSignal.pendingLogin) {
        if (signupReturnSignal.pendingLogin) {
            signupReturnSignal.consume()
            authDestination.value = AuthDestination.Login
            // Launched in the composition scope, so this call survives the effect restart that a
            // change of pendingLogin causes.
            scope.launch { coordinator.signupReturned() }
        }
    }
    // Revision 0 is taken as no request, so nothing runs on first composition; each later revision
    // starts one revalidate call, and an earlier call is not cancelled by a newer one.
    LaunchedEffect(sessionCheckSignal.revision) {
        if (sessionCheckSignal.revision > 0L) scope.launch { coordinator.revalidate() }
    }

    // The public pair is fetched once; the presented ids that registerFlow checks refer to it.
    suspend fun signupDocuments(): LegalDocumentPair? = publicLegalPair.value ?: try {
        registrationEntry?.documents?.signupDocuments()?.also { publicLegalPair.value = it }
    } catch (_: AccountFailure) {
        null
    }
    // Without a pair the user gets the LEGAL_REQUIRED text; with a pair, the chosen document opens
    // in the dialog, whose onPresented callback then records the document's id.
    fun openSignupDocument(terms: Boolean) {
        scope.launch {
            val pair = signupDocuments()
            if (pair == null) {
                accountMessage.value = accountErrorText(AccountError.LEGAL_REQUIRED)
            } else {
                openDocument.value = if (terms) pair.terms else pair.privacy
            }
        }
    }
    // Nothing happens when the coordinator offers no football snapshot. On success the error is
    // cleared; on failure the previous snapshot stays and only the error is set.
    // CancellationException is rethrown so that a home-club change stops the read instead of
    // recording an error. An AccountFailure shows its code's text, and any other exception shows
    // the generic sentence.
    suspend fun synchronizeFootball() {
        if (!coordinator.footballSnapshotAvailable) return
        try {
            football.value = coordinator.synchronizeFootball()
            footballError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            footballError.value = (e as? AccountFailure)?.let { accountErrorText(it.code) }
                ?: "Aggiornamento calcistico non riuscito. Riprova più tardi."
        }
    }
    // Follows the same rules as synchronizeFootball; the stale flag passed to the home screen
    // depends on this leaving the snapshot or the error set.
    suspend fun synchronizeClubSnapshot() {
        if (!coordinator.clubSnapshotAvailable) return
        try {
            clubSnapshot.value = coordinator.synchronizeClubSnapshot()
            clubSnapshotError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            clubSnapshotError.value = (e as? AccountFailure)?.let { accountErrorText(it.code) }
                ?: "Fotografia Club non aggiornata. Riprova più tardi."
        }
    }

    // True only after the splash, on a login-family route, with the registration form chosen; the
    // key change starts the document fetch as the form opens.
    val showingRegistration = launchState.value.destination == StartDestination.Login &&
        state.route in setOf(AccountRoute.LOGIN, AccountRoute.REGISTRATION, AccountRoute.EMAIL_PENDING) &&
        authDestination.value == AuthDestination.Registration
    // Loading the documents as the form opens keeps legalRevision from unticking Terms later.
    LaunchedEffect(showingRegistration) { if (showingRegistration) signupDocuments() }
    // Football and club snapshots belong to one club; a new home starts empty and reads both.
    val homeClubId = state.home?.clubId?.takeIf { state.route == AccountRoute.HOME }
    // homeClubId is null unless the route is HOME, so leaving home clears the snapshots as well.
    // The two reads run one after the other in this effect, so a change of club cancels whichever
    // read is still running, and the CancellationException rethrown above ends it.
    LaunchedEffect(homeClubId) {
        football.value = null; footballError.value = null
        clubSnapshot.value = null; clubSnapshotError.value = null
        if (homeClubId != null) {
            synchronizeFootball()
            synchronizeClubSnapshot()
        }
    }

    // A local message always wins. The state message shows only while the current state is not the
    // very object that was dismissed, compared with !==, so any newly published state brings
    // messages back. Dismissing clears the local message and marks the latest state.
    val message = accountMessage.value ?: accountStateMessage(state).takeIf { state !== dismissedState.value }
    val dismissMessage = {
        accountMessage.value = null
        dismissedState.value = coordinator.state.value
    }
    // The branches are tried in order: splash, pending password reset, legal review, then the
    // route, so a pending reset hides even a legal review.
    val review = state.legalReview
    when {
        launchState.value.destination == StartDestination.Splash -> Splash()
        recoveryReturnSignal.pendingReset -> RecoveryPasswordScreen(
            onSubmit = { password ->
                authDestination.value = AuthDestination.Login
                scope.launch {
                    // The signal and the coordinator are passed in so the flow can end the reset
                    // and return to login, and accountMessage lets it report to the user.
                    recoverPasswordAndReturnToLogin(registrationEntry, password, recoveryReturnSignal, coordinator, accountMessage)
                }
            },
            onCancel = {
                authDestination.value = AuthDestination.Login
                scope.launch { cancelRecoveryAndReturnToLogin(registrationEntry, recoveryReturnSignal, coordinator) }
            },
        )
        // Update review, or the informational notice kept after admission. Admission may reopen
        // the last club straight away, so the notice is shown on every signed-in route.
        review != null && state.route in setOf(
            AccountRoute.LEGAL_REVIEW, AccountRoute.CLUB_DISCOVERY, AccountRoute.CLUB_ENTRY, AccountRoute.HOME,
        ) -> LegalReviewScreen(
            review,
            state.busy,
            onConfirm = { scope.launch { ConfirmCurrentDocuments(coordinator).execute() } },
            onLogout = { scope.launch { Logout(coordinator).execute() } },
            onContinue = { scope.launch { DismissInformationalNotice(coordinator).execute() } },
        )
        else -> when (state.route) {
            // On these routes the form comes from authDestination, not from the route: route
            // REGISTRATION with destination Login still shows LoginScreen.
            AccountRoute.LOGIN, AccountRoute.REGISTRATION, AccountRoute.EMAIL_PENDING ->
                if (authDestination.value == AuthDestination.Registration) {
                    // legalRevision is "termsId/privacyId" of the cached pair, or null until the
                    // pair has loaded.
                    RegistrationScreen(
                        onBack = {
                            authDestination.value = authDestination.value.back()
                            scope.launch { returnToLoginFlow(coordinator) }
                        },
                        onSubmit = { form ->
                            scope.launch {
                                // registerFlow receives the state holders rather than their
                                // values, so it reads the presented ids that are current when it
                                // runs and can write the message and the destination.
                                registerFlow(
                                    form, null, registrationEntry, coordinator, publicLegalPair,
                                    privacyPresentedId, termsPresentedId, accountMessage, authDestination,
                                )
                            }
                        },
                        accountMessage = message,
                        onDismissAccountMessage = dismissMessage,
                        onTermsDocument = { openSignupDocument(terms = true) },
                        onPrivacyDocument = { openSignupDocument(terms = false) },
                        legalRevision = publicLegalPair.value?.let { "${it.terms.id}/${it.privacy.id}" },
                    )
                } else {
                    // showNotice comes from the launch journey, and continuing replaces
                    // launchState with the acknowledged journey state.
                    LoginScreen(
                        showNotice = launchState.value.showFullNotice,
                        onNoticeContinue = { launchState.value = journey.acknowledgeNotice() },
                        onRegister = {
                            scope.launch { showRegistrationFlow(registrationEntry, coordinator, authDestination, accountMessage) }
                        },
                        onSignIn = { email, password, remember, legalConfirmed ->
                            scope.launch { loginFlow(coordinator, email, password, remember, legalConfirmed) }
                        },
                        onRecover = { email -> scope.launch { recoverFlow(registrationEntry, coordinator, email) } },
                        accountMessage = message,
                        onDismissAccountMessage = dismissMessage,
                        onTermsDocument = { openSignupDocument(terms = true) },
                        onPrivacyDocument = { openSignupDocument(terms = false) },
                    )
                }
            // LEGAL_REVIEW without a review has nothing to show.
            AccountRoute.LEGAL_REVIEW -> Unit
            // The discovery, entry and home screens read the whole AccountViewState and send each
            // action through a small command object run in the composition scope.
            AccountRoute.CLUB_DISCOVERY -> ClubDiscoveryScreen(
                state,
                onSearch = { query -> scope.launch { SearchClubs(coordinator, query).execute() } },
                onChoose = { club -> scope.launch { ChooseClub(coordinator, club).execute() } },
                onLogout = { scope.launch { Logout(coordinator).execute() } },
            )
            AccountRoute.CLUB_ENTRY -> ClubEntryScreen(
                state,
                onPresident = { scope.launch { RequestClubRoleTrue(coordinator).execute() } },
                onSocio = { scope.launch { RequestClubRoleFalse(coordinator).execute() } },
                onRefresh = { scope.launch { RefreshSelectedClub(coordinator).execute() } },
                onBack = { scope.launch { BackToClubDiscovery(coordinator).execute() } },
            )
            // The president draft callbacks call the coordinator directly instead of launching in
            // scope, so the screen decides where they run. The stale flag is true while the club
            // snapshot feature is available and the current club has no snapshot yet or its last
            // read failed.
            AccountRoute.HOME -> ClubHomeScreen(
                state,
                onRefresh = { scope.launch { refreshSelectedClub(coordinator) } },
                onChangeClub = { scope.launch { goBackToClubDiscovery(coordinator) } },
                onRequestExit = { exitConfirmation.value = true },
                presidentEnabled = coordinator.presidentEventEditingAvailable,
                onLoadEventDrafts = { coordinator.presidentEventDrafts() },
                onCreateEventDraft = { command -> coordinator.presidentCreateDraft(command) },
                onEditEventDraft = { id, command -> coordinator.presidentUpdateDraft(id, command) },
                snapshot = football.value,
                footballError = footballError.value,
                onFootballRefresh = { scope.launch { synchronizeFootball() } },
                clubSnapshot = clubSnapshot.value,
                clubSnapshotError = clubSnapshotError.value,
                // Stale until a read of the current club succeeds; the screen then hides the status.
                clubSnapshotStale = coordinator.clubSnapshotAvailable &&
                    (clubSnapshot.value == null || clubSnapshotError.value != null),
                onClubSnapshotRefresh = { scope.launch { synchronizeClubSnapshot() } },
            )
        }
    }

    // onPresented records an id only when it matches the cached pair's terms or privacy id, so a
    // document from any other source marks nothing as presented.
    openDocument.value?.let { document ->
        LegalTextDialog(
            document,
            onPresented = {
                if (document.id == publicLegalPair.value?.terms?.id) {
                    termsPresentedId.value = document.id
                } else if (document.id == publicLegalPair.value?.privacy?.id) {
                    privacyPresentedId.value = document.id
                }
            },
            onClose = { openDocument.value = null },
        )
    }
    // Dismissing the dialog only clears the flag; onExitApp is reached only through
    // exitConfirmationContent.
    if (exitConfirmation.value) {
        BoundedDialog(
            "LorveZo",
            typography,
            { exitConfirmation.value = false },
            exitConfirmationContent(typography, onExitApp, exitConfirmation),
        )
    }
}

/** One short sentence per account error. */
internal fun accountErrorText(error: AccountError): String = when (error) {
    // The when covers every AccountError and is used as an expression, so adding an error value
    // does not compile until it is given a sentence here.
    AccountError.NOT_CONFIGURED -> "Servizio account non configurato su questo dispositivo."
    AccountError.INVALID_INPUT -> "Dati non validi. Controlla i campi e riprova."
    AccountError.LEGAL_REQUIRED -> "Documenti legali non disponibili. Riprova più tardi."
    AccountError.INVALID_CREDENTIALS -> "Email o password non corrette."
    AccountError.EMAIL_UNVERIFIED -> "Email non ancora confermata. Apri il collegamento ricevuto."
    AccountError.IDENTITY_DENIED -> "Accesso non autorizzato per questo account."
    AccountError.UNAVAILABLE -> "Servizio non disponibile. Riprova più tardi."
    AccountError.SESSION_EXPIRED -> "Sessione scaduta. Accedi di nuovo."
    AccountError.SECURE_STORAGE_UNAVAILABLE -> "Archivio sicuro del dispositivo non disponibile."
    AccountError.REGISTRATION_UNCERTAIN -> "Esito della registrazione non confermato. Riprova per verificarlo."
    AccountError.RECOVERY_UNAVAILABLE -> "Recupero password non disponibile. Riprova più tardi."
    AccountError.LEGAL_UNCERTAIN -> "Conferma dei documenti non verificata. Riprova."
    AccountError.RATE_LIMITED -> "Troppi tentativi ravvicinati."
    AccountError.IDEMPOTENCY_CONFLICT -> "Richiesta in conflitto con un tentativo precedente."
    AccountError.PRECONDITION_FAILED -> "Operazione non più valida. Aggiorna e riprova."
}

/** The message a login or registration screen shows for the account state, or null. */
internal fun accountStateMessage(state: AccountViewState): String? = listOfNotNull(
    state.error?.let(::accountErrorText),
    state.retryAfterSeconds?.let { "Riprova tra $it secondi." },
    "Se l'email è registrata, riceverai un collegamento per reimpostare la password."
        .takeIf { state.recoveryRequested },
    "Disconnessione dal server non confermata.".takeIf { state.remoteLogoutUncertain },
    "Controlla la tua email per confermare la registrazione.".takeIf { state.route == AccountRoute.EMAIL_PENDING },
).joinToString(" ").ifEmpty { null }

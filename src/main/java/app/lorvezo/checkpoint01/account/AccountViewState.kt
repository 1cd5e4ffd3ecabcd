/*
 * Immutable UI state for the account flow; every field has a default, so AccountViewState() means
 * LOGIN, not busy, no error and no club data.
 */
package app.lorvezo.checkpoint01.account

/**
 * As a data class, a new state comes from copy, which changes only the named fields.
 */
data class AccountViewState(
    val route: AccountRoute = AccountRoute.LOGIN,
    val busy: Boolean = false,
    val error: AccountError? = null,
    val recoveryRequested: Boolean = false,
    val remoteLogoutUncertain: Boolean = false,
    val legalReview: LegalReview? = null,
    val retryAfterSeconds: Long? = null,
    val clubs: List<DiscoveryClub> = emptyList(),
    val selectedClub: DiscoveryClub? = null,
    val clubEntry: ClubEntryView? = null,
    val home: ClubHomeView? = null,
    val clubMessage: String? = null,
)

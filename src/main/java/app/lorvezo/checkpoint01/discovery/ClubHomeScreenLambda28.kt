package app.lorvezo.checkpoint01.discovery

import androidx.compose.runtime.Composer
import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.ClubSnapshot
import app.lorvezo.checkpoint01.account.FootballSnapshot

/**
 * Holds every argument of clubHomeScreenItem28 so the call can be repeated later as a (Composer,
 * Int) function. The field order follows the parameter order and must stay in step with it.
 */
class ClubHomeScreenLambda28(
    val state: AccountViewState,
    val directClubSearch: () -> Unit,
    val openUpcomingSearch: () -> Unit,
    val openPersonalizedSearch: () -> Unit,
    val homeCompletionNoticeVisible: Boolean,
    val favoriteClub: (String) -> Unit,
    val membershipAction: (String, String) -> Unit,
    val renewalAction: (String, String, String) -> Unit,
    val footballSnapshot: FootballSnapshot,
    val footballAppointmentLabel: String?,
    val shareFootballMatch: () -> Unit,
    val snapshot: ClubSnapshot,
    val footballCountdownLabel: String?,
    val accountMenuOpen: Boolean,
    val openActivity: () -> Unit,
    val activityIndex: Int,
    val requiredActivityOptInCount: Int,
    val pressed: Int,
) : Function2<Composer?, Int?, Unit?> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Passes the stored values unchanged, then composer and changed. Callbacks and Int fields
        // share types, so a swapped pair would still compile but feed the wrong parameter.
        clubHomeScreenItem28(
            this.state,
            this.directClubSearch,
            this.openUpcomingSearch,
            this.openPersonalizedSearch,
            this.homeCompletionNoticeVisible,
            this.favoriteClub,
            this.membershipAction,
            this.renewalAction,
            this.footballSnapshot,
            this.footballAppointmentLabel,
            this.shareFootballMatch,
            this.snapshot,
            this.footballCountdownLabel,
            this.accountMenuOpen,
            this.openActivity,
            this.activityIndex,
            this.requiredActivityOptInCount,
            this.pressed,
            composer,
            changed
        )
    }
}

/*
 * Pairs a discovered club with its president, claim, membership, request and role states.
 */
package app.lorvezo.checkpoint01.account

data class ClubEntryView(
    val club: DiscoveryClub,
    val presidentAvailable: Boolean,
    val claimStatus: String,
    val membershipStatus: String,
    val memberRequestStatus: String,
    val homeRole: String,
)

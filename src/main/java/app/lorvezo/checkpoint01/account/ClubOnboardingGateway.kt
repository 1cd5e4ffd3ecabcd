/*
 * Declares suspending club calls that each take session material and a club id: two requests
 * returning nothing, plus reads of entry and home views.
 */
package app.lorvezo.checkpoint01.account

interface ClubOnboardingGateway {
    suspend fun requestSocio(
        session: SessionMaterial,
        clubId: String,
    )

    suspend fun requestPresident(
        session: SessionMaterial,
        clubId: String,
    )

    suspend fun entry(
        session: SessionMaterial,
        clubId: String,
    ): ClubEntryView

    suspend fun home(
        session: SessionMaterial,
        clubId: String,
    ): ClubHomeView
}

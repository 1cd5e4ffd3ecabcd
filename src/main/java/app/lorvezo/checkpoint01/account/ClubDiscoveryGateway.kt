/*
 * Searches clubs for a session; ClubDiscoveryClient implements it over HTTPS.
 */
package app.lorvezo.checkpoint01.account

interface ClubDiscoveryGateway {
    suspend fun search(
        session: SessionMaterial,
        query: String,
    ): List<DiscoveryClub>
}

/*
 * Declares the suspending call that yields a football snapshot for one club and actor.
 */
package app.lorvezo.checkpoint01.account

interface FootballGateway {
    suspend fun synchronize(
        session: SessionMaterial,
        clubId: String,
        actorId: String
    ): FootballSnapshot
}

/*
 * Declares a suspending fetch of a club's current data that passes an optional entity tag.
 */
package app.lorvezo.checkpoint01.account

interface FootballReadTransport {
    suspend fun current(
        session: SessionMaterial,
        clubId: String,
        etag: String?
    ): FootballWireReply
}

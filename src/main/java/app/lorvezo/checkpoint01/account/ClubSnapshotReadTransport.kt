package app.lorvezo.checkpoint01.account

/**
 * Suspending fetch of a club's current reply, optionally sending a known ETag.
 */
interface ClubSnapshotReadTransport {
    suspend fun current(
        session: SessionMaterial,
        clubId: String,
        etag: String?,
    ): ClubWireReply
}

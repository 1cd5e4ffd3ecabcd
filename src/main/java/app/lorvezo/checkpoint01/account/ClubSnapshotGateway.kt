package app.lorvezo.checkpoint01.account

interface ClubSnapshotGateway {
    /**
     * Takes the prior snapshot, or null when none is held, and returns a fresh one.
     */
    suspend fun synchronize(
        session: SessionMaterial,
        clubId: String,
        previous: ClubSnapshot?,
    ): ClubSnapshot
}

/*
 * Fetches a club snapshot with a conditional read, revalidating a previous snapshot by its etag.
 * synchronize keeps the previous snapshot only when it fits, sends its etag, and then either
 * reuses it on a 304 or decodes a fresh 200 body. Rejected sessions raise AccountFailure, and
 * every other failure raises a ClubReadFailure code.
 */
package app.lorvezo.checkpoint01.account

class RealClubSnapshotClient(
    private val transport: ClubSnapshotReadTransport,
) : ClubSnapshotGateway {
    override suspend fun synchronize(
        session: SessionMaterial,
        clubId: String,
        previous: ClubSnapshot?,
    ): ClubSnapshot {
        require(clubId.matches(UUID_PATTERN))
        // A previous snapshot for another club, or one whose stored etag changes under normalize,
        // is dropped. No etag is then sent, and a 304 reply would fail.
        val retained = previous?.takeIf {
            it.clubId == clubId && ClubHttpEtag.normalize(it.etag) == it.etag
        }
        val response = transport.current(session, clubId, retained?.etag)
        val returnedEtag = ClubHttpEtag.normalize(response.etag)
        // A 304 is accepted only when there is a retained snapshot and the returned etag matches
        // it. The cached body is then returned with lastHttpStatus 304.
        if (response.status == 304) {
            if (retained == null || returnedEtag != retained.etag) {
                throw ClubReadFailure(ClubReadFailureCode.REVALIDATION_304)
            }
            return retained.copy(lastHttpStatus = 304)
        }
        // A 304 was handled above. Here only 200 continues: 500–599 map to HTTP_SERVER, and codes
        // such as 404 map to HTTP_OTHER.
        when (response.status) {
            401 -> throw AccountFailure(AccountError.SESSION_EXPIRED)
            403 -> throw AccountFailure(AccountError.IDENTITY_DENIED)
            200 -> Unit
            else -> throw ClubReadFailure(
                if (response.status in 500..599) ClubReadFailureCode.HTTP_SERVER
                else ClubReadFailureCode.HTTP_OTHER,
            )
        }
        // A 200 whose etag normalizes to null fails, even with a usable body.
        val etag = returnedEtag ?: throw ClubReadFailure(ClubReadFailureCode.INVALID_ETAG)
        val body = response.body ?: throw ClubReadFailure(ClubReadFailureCode.INVALID_BODY)
        return try {
            // Any decoder exception becomes DECODER, hiding its original type from callers.
            ClubSnapshotDecoder.decode(body, clubId, etag)
        } catch (_: Exception) {
            throw ClubReadFailure(ClubReadFailureCode.DECODER)
        }
    }
}

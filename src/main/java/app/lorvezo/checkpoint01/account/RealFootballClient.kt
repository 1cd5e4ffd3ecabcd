/*
 * Loads a club's football snapshot for one actor, reusing a cached body when the server answers
 * 304 for the cached ETag and refreshing the cache after a fresh 200. Status codes map to account
 * or read failures before any body is decoded.
 */
package app.lorvezo.checkpoint01.account

class RealFootballClient(
    private val transport: FootballReadTransport,
    private val cache: FootballCacheStore,
) : FootballGateway {
    override suspend fun synchronize(
        session: SessionMaterial,
        clubId: String,
        actorId: String,
    ): FootballSnapshot {
        require(UUID_PATTERN.matches(clubId) && UUID_PATTERN.matches(actorId))
        // Cache read and decode errors are swallowed, so a broken entry just leads to an
        // unconditional fetch.
        val cached = runCatching { cache.read(actorId) }.getOrNull()
        val cachedSnapshot = cached?.let { value ->
            runCatching { FootballSnapshotDecoder.decode(value.json) }.getOrNull()
        }

        // Only revalidate with the cached ETag when the cached body still decodes.
        val reply = transport.current(session, clubId, if (cachedSnapshot != null) cached?.etag else null)
        val etag = FootballHttpEtag.normalize(reply.etag)
        return when {
            // Entries written below store the normalized ETag, so a 304 is served from cache only
            // when both normalized values match.
            reply.status == 304 && cachedSnapshot != null && etag == cached?.etag ->
                cachedSnapshot
            // Any other 304, such as no decodable cache or a changed ETag, fails instead of
            // refetching.
            reply.status == 304 -> throw FootballReadFailure(
                FootballReadFailureCode.REVALIDATION_304,
            )
            reply.status == 401 -> throw AccountFailure(AccountError.SESSION_EXPIRED)
            reply.status == 403 -> throw AccountFailure(AccountError.IDENTITY_DENIED)
            reply.status != 200 -> throw FootballReadFailure(
                if (reply.status in 500..599) FootballReadFailureCode.HTTP_SERVER
                else FootballReadFailureCode.HTTP_OTHER,
            )
            reply.body == null -> throw FootballReadFailure(
                FootballReadFailureCode.INVALID_BODY,
            )
            else -> {
                val current = try {
                    FootballSnapshotDecoder.decode(reply.body)
                } catch (_: Exception) {
                    throw FootballReadFailure(FootballReadFailureCode.DECODER)
                }
                // Only a decoded body with an ETag is cached; write errors are ignored so the
                // fresh snapshot still returns.
                etag?.let {
                    runCatching { cache.write(actorId, FootballCacheValue(it, reply.body)) }
                }

                current
            }
        }
    }
}

// Stands in for the two read-only readers: the football reader (football_reader_origin,
// GET /v1/football/current) and the club reader (club_reader_origin, a lorvezo-club-read.*.workers.dev
// host, GET /v1/clubs/current). Both answer members of the club only, tag each body with an ETag
// (the club one is the quoted SHA-256 of the body) and answer 304 to a matching If-None-Match.
package stubs

internal object ReaderStubs {
    fun football(s: StubState, r: Req) = read(s, r, "/v1/football/current") { s.football }

    /** The snapshot of the club's public events, exactly as ClubSnapshotDecoder reads it. */
    fun club(s: StubState, r: Req) = read(s, r, "/v1/clubs/current") { club ->
        fun wire(e: Event) = linkedMapOf(
            "id" to e.id, "title" to e.title, "description" to e.description,
            "start_at" to e.startsAt, "end_at" to e.endsAt, "status" to e.status,
        )
        json(
            linkedMapOf(
                "schema" to "lorvezo-club-snapshot-v1",
                "club_id" to club.id,
                "content" to linkedMapOf(
                    "club" to linkedMapOf(
                        "id" to club.id, "name" to club.name, "city" to club.city,
                        "country_code" to club.countryCode, "status" to "ACTIVE",
                    ),
                    "events" to s.published(club.id).map(::wire),
                    "next_event" to s.nextEvent(club.id)?.let(::wire),
                    // The reader never publishes a venue notice; the home view carries it.
                    "venue_notice" to null,
                ),
            ),
        )
    }

    private fun error(status: Int, code: String) = jsonReply(status, linkedMapOf("code" to code))

    private fun read(s: StubState, r: Req, path: String, body: (Club) -> String): Reply {
        if (r.method != "GET" || r.path != path) return error(404, "NOT_FOUND")
        val user = s.userFor(r.bearer) ?: return error(401, "AUTHENTICATION_REQUIRED")
        val club = s.clubs[r.params["club_id"].orEmpty()] ?: return error(404, "NOT_FOUND")
        if (user.relation(club.id).homeRole == "NONE") return error(403, "FORBIDDEN")
        val text = body(club)
        val etag = "\"" + sha256(text) + "\""
        // If-None-Match is compared whole against the one ETag, so a list of tags or * never gives
        // 304 here, though HTTP accepts both.
        if (r.header("If-None-Match")?.removePrefix("W/") == etag) return Reply(304, headers = mapOf("ETag" to etag))
        return Reply(200, text, mapOf("ETag" to etag))
    }
}

/*
 * Turns a JSON club snapshot into a ClubSnapshot only after strict checks: the ETag must match the
 * body's digest, each object must have exactly its expected keys, and ids, timestamps and statuses
 * must fit fixed patterns. Any mismatch throws rather than returning a partial result.
 */
package app.lorvezo.checkpoint01.account

import java.io.IOException

object ClubSnapshotDecoder {
    private const val schema = "lorvezo-club-snapshot-v1"
    /**
     * Any other event status rejects the whole snapshot.
     */
    private val statuses = setOf("PUBLISHED", "REGISTRATION_CLOSED", "COMPLETED", "CANCELLED")
    /**
     * Requires seconds and a Z or ±hh:mm offset; a fraction is optional.
     */
    private val dateTime = Regex(
        "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}" +
            "(?:\\.[0-9]+)?(?:Z|[+-][0-9]{2}:[0-9]{2})",
    )

    /**
     * Non-string or whitespace-only values count as missing.
     */
    private fun nonblank(value: Any?): String =
        (value as? String)?.takeIf { it.isNotBlank() }
            ?: error("missing-text")

    private fun event(value: Any?): ClubPublishedEvent {
        val payload = value as? Map<*, *> ?: error("event-object")
        // Exact key match, so an extra or absent field fails.
        require(
            payload.keys == setOf(
                "id",
                "title",
                "description",
                "start_at",
                "end_at",
                "status",
            ),
        )
        val id = nonblank(payload["id"])
        require(UUID_PATTERN.matches(id))
        val title = nonblank(payload["title"])
        // Unlike other fields, description may be blank.
        val description = payload["description"] as? String ?: error("description")
        val startAt = nonblank(payload["start_at"])
        val endAt = nonblank(payload["end_at"])
        require(dateTime.matches(startAt) && dateTime.matches(endAt))
        val status = nonblank(payload["status"])
        require(status in statuses)
        return ClubPublishedEvent(
            id = id,
            title = title,
            description = description,
            startAt = startAt,
            endAt = endAt,
            status = status,
        )
    }

    @Throws(IOException::class)
    fun decode(
        json: String,
        clubId: String,
        etag: String,
    ): ClubSnapshot {
        require(UUID_PATTERN.matches(clubId))
        // A weak tag passes once stripped, but it must still equal the quoted digest, so the check
        // runs before parsing.
        val expected = ClubHttpEtag.normalize(etag) ?: error("invalid-etag")
        val digest = legalSha256(json)
        require(expected == "\"${digest}\"")
        val root = BootstrapResponseDecoder.objectValue(json, 8 * 1024 * 1024)
        require(root.keys == setOf("schema", "club_id", "content"))
        require(root["schema"] == schema)
        require(root["club_id"] == clubId)
        val content = root["content"] as? Map<*, *> ?: error("content")
        require(content.keys == setOf("club", "events", "next_event", "venue_notice"))
        // The key must exist but hold null.
        require(content["venue_notice"] == null)
        val club = content["club"] as? Map<*, *> ?: error("club")
        require(club.keys == setOf("id", "name", "city", "country_code", "status"))
        require(club["id"] == clubId && club["status"] == "ACTIVE")
        val name = nonblank(club["name"])
        val city = nonblank(club["city"])
        val countryCode = nonblank(club["country_code"])
        val events = (content["events"] as? List<*> ?: error("events")).map(::event)
        // Ids {a, b, a} give a set of 2 against 3 events, so duplicates fail.
        require(events.map { it.id }.toSet().size == events.size)
        val next = content["next_event"]?.let(::event)
        // Data class equality means next_event must match a listed event in all six fields.
        require(next == null || (next.status == "PUBLISHED" && next in events))
        // Stores the normalized ETag; a freshly decoded body always records status 200.
        return ClubSnapshot(
            clubId = clubId,
            name = name,
            city = city,
            countryCode = countryCode,
            events = events,
            nextEvent = next,
            etag = expected,
            lastHttpStatus = 200,
        )
    }
}

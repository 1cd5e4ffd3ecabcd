/*
 * Decoded club state: identity, location, events, optional next event, accepted ETag and last HTTP
 * status.
 */
package app.lorvezo.checkpoint01.account

data class ClubSnapshot(
    val clubId: String,
    val name: String,
    val city: String,
    val countryCode: String,
    val events: List<ClubPublishedEvent>,
    val nextEvent: ClubPublishedEvent?,
    val etag: String,
    val lastHttpStatus: Int,
)

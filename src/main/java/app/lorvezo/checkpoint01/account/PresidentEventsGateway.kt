/*
 * Declares the calls to list, create and update a club's event drafts; each needs the signed-in
 * session and the club id, and create and update return the resulting draft.
 */
package app.lorvezo.checkpoint01.account

interface PresidentEventsGateway {
    suspend fun drafts(session: SessionMaterial, clubId: String): List<PresidentEventDraft>
    suspend fun create(session: SessionMaterial, clubId: String, command: PresidentEventCommand): PresidentEventDraft
    suspend fun update(
        session: SessionMaterial,
        clubId: String,
        eventId: String,
        command: PresidentEventCommand,
    ): PresidentEventDraft
}

/*
 * Stores a club id per actor id; read may yield null.
 */
package app.lorvezo.checkpoint01.account

interface ClubSelectionStore {
    fun read(actorId: String): String?
    fun write(actorId: String, clubId: String)
    fun clear(actorId: String)
}

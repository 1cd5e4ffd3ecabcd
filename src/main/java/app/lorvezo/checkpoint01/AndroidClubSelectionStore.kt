/*
 * Remembers one club id per actor id in private preferences. Both ids must match a lowercase
 * hyphenated hex pattern. Writes and clears commit synchronously under a lock shared by every
 * instance, and they fail if the commit reports false.
 */
package app.lorvezo.checkpoint01

import android.content.Context

import app.lorvezo.checkpoint01.account.ClubSelectionStore

class AndroidClubSelectionStore(context: Context) : ClubSelectionStore {
    private val prefs = context.applicationContext.getSharedPreferences("lorvezo_last_authorized_club", Context.MODE_PRIVATE)
    private val idPattern = Regex("""[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""")
    private fun actorKey(actorId: String): String {
        // Rejects a malformed actor id before it becomes part of a key, so each method throws
        // IllegalArgumentException on one.
        require(actorId.matches(idPattern))
        return "selected_club_$actorId"
    }

    override fun read(actorId: String): String? = synchronized(LOCK) {
        val key = actorKey(actorId)
        // A stored value that fails the pattern reads as null.
        prefs.getString(key, null)?.takeIf { it.matches(idPattern) }
    }

    override fun write(actorId: String, clubId: String) = synchronized(LOCK) {
        require(clubId.matches(idPattern))
        check(prefs.edit().putString(actorKey(actorId), clubId).commit())
    }

    override fun clear(actorId: String) = synchronized(LOCK) {
        check(prefs.edit().remove(actorKey(actorId)).commit())
    }

    companion object {
        private val LOCK = Any()
    }
}

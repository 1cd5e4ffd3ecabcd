/*
 * Keeps one registration attempt as a "key:STATE" string in private preferences, where STATE is
 * PENDING or CONFIRMED. Every method holds a lock shared by all instances. The lock is reentrant,
 * so write and getOrCreate can call read while holding it.
 */
package app.lorvezo.checkpoint01

import android.content.Context

import app.lorvezo.checkpoint01.account.RegistrationAttempt
import app.lorvezo.checkpoint01.account.RegistrationAttemptStore

internal class AndroidRegistrationAttemptStore(context: Context) : RegistrationAttemptStore {
    private val prefs = context.applicationContext.getSharedPreferences("lorvezo_registration_attempt", Context.MODE_PRIVATE)

    override fun read(): RegistrationAttempt? = synchronized(LOCK) {
        val raw = prefs.getString("attempt", null) ?: return null
        val parts = raw.split(':')
        // Any other stored shape, such as a missing separator or an unknown state, throws
        // IllegalArgumentException instead of reading as null.
        require(parts.size == 2 && parts[1] in setOf("PENDING", "CONFIRMED"))
        RegistrationAttempt(parts[0], parts[1] == "CONFIRMED")
    }

    override fun write(attempt: RegistrationAttempt) = synchronized(LOCK) {
        val current = read()
        // The key never changes, and a confirmed attempt never returns to pending. For example,
        // with abc:CONFIRMED stored, writing abc as pending throws.
        require(current == null || current.key == attempt.key)
        require(current == null || !current.confirmed || attempt.confirmed)
        check(prefs.edit().putString("attempt", "${attempt.key}:${if (attempt.confirmed) "CONFIRMED" else "PENDING"}").commit())
    }

    override fun getOrCreate(newKey: () -> String): RegistrationAttempt = synchronized(LOCK) {
        read() ?: RegistrationAttempt(newKey(), false).also(::write)
    }

    override fun beginHumanAttempt(newKey: () -> String): RegistrationAttempt = synchronized(LOCK) {
        val existing = read()
        // An unconfirmed attempt is reused, so retries keep one key. A new key is made only when
        // no attempt exists or the stored one is confirmed.
        if (existing != null && !existing.confirmed) return existing
        // Stored directly, bypassing write(), so a confirmed attempt can be replaced by a new key.
        RegistrationAttempt(newKey(), false).also { fresh ->
            check(prefs.edit().putString("attempt", "${fresh.key}:PENDING").commit())
        }
    }

    companion object { private val LOCK = Any() }
}

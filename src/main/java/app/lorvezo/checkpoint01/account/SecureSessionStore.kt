/*
 * Reads, writes or clears one nullable SessionMaterial value.
 */
package app.lorvezo.checkpoint01.account

interface SecureSessionStore {
    fun read(): SessionMaterial?
    fun write(session: SessionMaterial)
    fun clear()
}

/*
 * Keeps one cached payload per actor id; read may return null, and write may throw IOException.
 */
package app.lorvezo.checkpoint01.account

import java.io.IOException

interface FootballCacheStore {
    fun read(actorId: String): FootballCacheValue?

    @Throws(IOException::class)
    fun write(actorId: String, value: FootballCacheValue)
}

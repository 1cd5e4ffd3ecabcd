/*
 * Keeps one football snapshot per actor: the JSON body goes in an AtomicFile under
 * football_snapshots, and the ETag goes in private SharedPreferences keyed by the same actor id.
 * Both methods synchronize on the store instance. read returns a value only when a normalizable
 * ETag and a readable, valid file both exist. write stores the file first and commits the ETag
 * afterward.
 */
package app.lorvezo.checkpoint01.account

import android.content.Context
import android.util.AtomicFile
import java.io.File

internal class AndroidFootballCacheStore(context: Context) : FootballCacheStore {
	private val dir = File(context.applicationContext.filesDir, "football_snapshots")
	private val prefs = context.applicationContext.getSharedPreferences("lorvezo_football_etags", Context.MODE_PRIVATE)
	/**
	 * Only lowercase hyphenated UUIDs are allowed, so an actor id cannot add path parts to the
	 * file name.
	 */
	private val key = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
	private fun file(actorId: String): AtomicFile {
		require(key.matches(actorId))
		return AtomicFile(File(dir, "$actorId.json"))
	}

	@Synchronized override fun read(actorId: String): FootballCacheValue? {
		// A missing or non-normalizable ETag gives null even when a file exists.
		val raw = prefs.getString(actorId, null) ?: return null
		val etag = FootballHttpEtag.normalize(raw) ?: return null
		val f = file(actorId)
		return try {
			val bytes = f.openRead().use { it.readBytes() }
			require(bytes.size <= 8_388_608)
			FootballCacheValue(etag, bytes.decodeToString(throwOnInvalidSequence = true))
		} catch (_: Exception) {
			null
		}
	}

	@Synchronized override fun write(actorId: String, value: FootballCacheValue) {
		require(value.json.toByteArray().size <= 8_388_608)
		val etag = checkNotNull(FootballHttpEtag.normalize(value.etag)) { "cache-validator" }
		if (!dir.isDirectory) require(dir.mkdirs())
		val f = file(actorId)
		val stream = f.startWrite()
		try {
			stream.write(value.json.toByteArray())
			f.finishWrite(stream)
		} catch (e: Throwable) {
			f.failWrite(stream)
			throw e
		}
		// commit() writes synchronously, and a false result becomes an IllegalStateException.
		check(prefs.edit().putString(actorId, etag).commit())
	}
}

/*
 * Fetches one club snapshot over HTTPS and returns its status, ETag and body as a ClubWireReply.
 * The constructor checks the origin and the timeouts once, and every call to current() reuses that
 * origin. current() checks its inputs, sends a conditional GET with the bearer token and then
 * sorts the reply by status. A 304 must carry an ETag, other non-200 codes come back with no body,
 * and a 200 must be JSON, at most 8 MiB and valid UTF-8. Cancellation and ClubReadFailure pass
 * through unchanged, any other exception becomes TRANSPORT, and the connection is disconnected on
 * every path.
 */
package app.lorvezo.checkpoint01.account

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidClubSnapshotHttpsTransport(
	origin: String,
	private val connectMs: Int,
	private val deadlineMs: Int,
) : ClubSnapshotReadTransport {
	/**
	 * Accepts only a bare HTTPS origin on an lorvezo-club-read workers.dev host, with no
	 * credentials, query, fragment, path or explicit port. The read timeout must be at least the
	 * connect timeout.
	 */
	private val base = URI(origin).also { u ->
		val host = u.host.orEmpty()
		require(u.scheme == "https" && Regex("lorvezo-club-read\\.[a-z0-9-]+\\.workers\\.dev").matches(host))
		require(u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null)
		// Any origin that carries a path segment is rejected, so only the bare host root is
		// accepted.
		require(u.path in listOf("", "/"))
		require(u.port == -1)
		require(connectMs > 0 && deadlineMs >= connectMs)
	}

	override suspend fun current(
		session: SessionMaterial,
		clubId: String,
		etag: String?,
	): ClubWireReply = withContext(Dispatchers.IO) {
		// This check runs before clubId is placed unescaped into the query string.
		require(UUID_PATTERN.matches(clubId))
		require(session.accessToken.length in 40..8192)
		// Every character must be at or above '!', so spaces and control characters such as CR or
		// LF never reach the Authorization header.
		require(session.accessToken.all { it >= '!' })
		// The only request target composes the exact configured HTTPS origin
		// with this checked UUID query. No host, route, query ordering, method,
		// redirect, header, or error shape can be selected by caller input.
		val endpoint = base.resolve("/v1/clubs/current?club_id=$clubId")
		// This re-checks that resolving the path did not change the host or the scheme.
		require(endpoint.host == base.host && endpoint.scheme == "https")
		val connection = endpoint.toURL().openConnection() as HttpsURLConnection
		try {
			// Redirects are not followed, so any 3xx other than 304 reaches the REDIRECT check
			// below.
			connection.instanceFollowRedirects = false
			connection.useCaches = false
			connection.connectTimeout = connectMs
			connection.readTimeout = deadlineMs
			connection.requestMethod = "GET"
			connection.setRequestProperty("User-Agent", "LorveZo-Android/1.0")
			connection.setRequestProperty("Accept", "application/json")
			connection.setRequestProperty("Cache-Control", "no-store")
			connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
			ClubHttpEtag.normalize(etag)?.let {
				connection.setRequestProperty("If-None-Match", it)
			}
			// Reading responseCode sends the request and waits for the status line.
			val code = connection.responseCode
			if (code in 300..399 && code != 304) throw ClubReadFailure(ClubReadFailureCode.REDIRECT)
			val returnedEtag = ClubHttpEtag.normalize(connection.getHeaderField("ETag"))
			if (code == 304) {
				// A 304 without a usable ETag fails with INVALID_ETAG, and a 304 reply never has a
				// body.
				return@withContext ClubWireReply(304, returnedEtag ?: throw ClubReadFailure(ClubReadFailureCode.INVALID_ETAG), null)
			}
			// For example, a 404 returns ClubWireReply(404, null, null) and leaves the meaning to
			// the caller.
			if (code != 200) return@withContext ClubWireReply(code, null, null)
			// For example, "application/json; charset=utf-8" becomes "application/json", and a
			// missing header fails the check.
			val contentType = connection.contentType?.substringBefore(';')?.trim()
			if (contentType?.equals("application/json", ignoreCase = true) != true) {
				throw ClubReadFailure(ClubReadFailureCode.INVALID_CONTENT_TYPE)
			}
			val bytes = connection.inputStream.use { input ->
				val output = ByteArrayOutputStream()
				val buffer = ByteArray(8192)
				while (true) {
					val count = input.read(buffer)
					if (count < 0) break
					// The size is checked before each write, so the buffer never grows past
					// 8,388,608 bytes: a body of exactly that size passes, and one more byte
					// fails.
					if (count > 8_388_608 - output.size()) {
						throw ClubReadFailure(ClubReadFailureCode.BODY_TOO_LARGE)
					}
					output.write(buffer, 0, count)
				}
				output.toByteArray()
			}
			val body = try {
				bytes.decodeToString(throwOnInvalidSequence = true)
			} catch (_: Exception) {
				throw ClubReadFailure(ClubReadFailureCode.INVALID_UTF8)
			}
			ClubWireReply(code, returnedEtag, body)
		} catch (error: CancellationException) {
			throw error
		} catch (error: ClubReadFailure) {
			throw error
		} catch (_: Exception) {
			throw ClubReadFailure(ClubReadFailureCode.TRANSPORT)
		} finally {
			// This runs on the early returns as well as on exceptions.
			connection.disconnect()
		}
	}
}

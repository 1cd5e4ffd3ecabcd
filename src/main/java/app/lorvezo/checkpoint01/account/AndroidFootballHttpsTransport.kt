/*
 * Fetches a club's current football data over HTTPS, checking the origin once at construction and
 * each request's inputs before connecting. `current` runs on the IO dispatcher and sends a GET
 * with a bearer token and, when given, an `If-None-Match` header. Redirects, a bad content type,
 * oversized bodies and invalid UTF-8 become `FootballReadFailure` codes. A 304 returns the echoed
 * ETag with no body, other non-200 statuses return only the status, and a 200 returns the decoded
 * body with its ETag. Cancellation passes through unchanged, and any other exception becomes
 * TRANSPORT.
 */
package app.lorvezo.checkpoint01.account

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidFootballHttpsTransport(
    origin: String,
    private val connectMs: Int,
    private val deadlineMs: Int,
) : FootballReadTransport {
    private val base: URI = URI(origin)

    init {
        // The origin must be a bare https host on the default port, with no user info, query,
        // fragment or path, and not under either excluded hosting suffix. The read deadline may
        // not be shorter than the connect timeout.
        require(
            base.scheme == "https" &&
                !base.host.isNullOrBlank() &&
                base.rawUserInfo == null &&
                base.rawQuery == null &&
                base.rawFragment == null &&
                base.path in listOf("", "/") &&
                base.port == -1 &&
                base.host?.endsWith(".run.app") != true &&
                base.host?.endsWith(".r2.cloudflarestorage.com") != true &&
                connectMs > 0 &&
                deadlineMs >= connectMs,
        )
    }

    override suspend fun current(
        session: SessionMaterial,
        clubId: String,
        etag: String?,
    ): FootballWireReply = withContext(Dispatchers.IO) {
        require(UUID_PATTERN.matches(clubId))
        require(
            session.accessToken.length in 40..8192 &&
                session.accessToken.all { it >= '!' },
        )
        val uri = base.resolve("/v1/football/current?club_id=$clubId")
        // Resolving an absolute path should keep the base host and scheme; any resolution that
        // changes either is rejected here.
        require(uri.host == base.host && uri.scheme == "https")
        val connection = uri.toURL().openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx arrives as a status code and is rejected below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = connectMs
            connection.readTimeout = deadlineMs
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "LorveZo-Android/1.0")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty(
                "Authorization",
                "Bearer ${session.accessToken}",
            )
            FootballHttpEtag.normalize(etag)?.let {
                connection.setRequestProperty("If-None-Match", it)
            }

            val status = connection.responseCode
            // 304 is the only 3xx accepted, since it answers the conditional request.
            if (status in 300..399 && status != 304) {
                throw FootballReadFailure(FootballReadFailureCode.REDIRECT)
            }
            val echoed = FootballHttpEtag.normalize(connection.getHeaderField("ETag"))
            if (status == 304) {
                // A 304 without a usable echoed ETag cannot update the cached state, so it fails
                // as INVALID_ETAG.
                return@withContext FootballWireReply(status, echoed ?: throw FootballReadFailure(FootballReadFailureCode.INVALID_ETAG), body = null)
            }
            if (status != 200) {
                return@withContext FootballWireReply(status, etag = null, body = null)
            }
            val mediaType = connection.contentType?.substringBefore(';')?.trim()
            if (!mediaType.equals("application/json", ignoreCase = true)) {
                throw FootballReadFailure(FootballReadFailureCode.INVALID_CONTENT_TYPE)
            }

            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Body is capped at 8 MiB.
                    if (read > 8_388_608 - output.size()) {
                        throw FootballReadFailure(FootballReadFailureCode.BODY_TOO_LARGE)
                    }
                    output.write(buffer, 0, read)
                }
            }
            val body = try {
                output.toByteArray().decodeToString(throwOnInvalidSequence = true)
            } catch (_: Exception) {
                throw FootballReadFailure(FootballReadFailureCode.INVALID_UTF8)
            }
            FootballWireReply(status, echoed, body)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: FootballReadFailure) {
            throw failure
        } catch (failure: Exception) {
            throw FootballReadFailure(FootballReadFailureCode.TRANSPORT)
        } finally {
            connection.disconnect()
        }
    }
}

/*
 * Sends allow-listed HTTPS JSON requests to one fixed origin and delivers each reply to a
 * suspended coroutine. exchange first checks the method, path, idempotency key, body and bearer
 * against route rules for one of two modes, selected by provider. A request that matches no rule
 * fails with AccountFailure(UNAVAILABLE) before any connection opens. A matched call runs on a
 * shared four-thread pool while a single-thread timer races it against deadlineMs, and the
 * AtomicBoolean settled ensures only the first finisher resumes the continuation. Cancellation,
 * timeout and worker completion each end by disconnecting the connection.
 */
package app.lorvezo.checkpoint01.account

import java.io.ByteArrayOutputStream
import java.net.CookieHandler
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.HttpsURLConnection

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * open can be swapped for another connection factory. The default casts to HttpsURLConnection, so
 * a non-HTTPS connection throws on the worker and becomes UNAVAILABLE.
 */
class AndroidRegistrationHttpsTransport(
  origin: String,
  private val connectMs: Int,
  private val deadlineMs: Int,
  private val maxResponseBytes: Int,
  private val provider: Boolean = false,
  private val publishableKey: String? = null,
  private val open: (URI) -> HttpsURLConnection = { it.toURL().openConnection() as HttpsURLConnection },
) : RegistrationHttpsTransport {
  private val base = URI(origin)

  init {
    // The origin must be a bare https scheme and host, with an empty path or "/". Because of this,
    // base.resolve(path) with an absolute path keeps the host. An origin whose path is "/api" is
    // rejected here.
    require(
      base.scheme == "https" &&
        !base.host.isNullOrBlank() &&
        base.rawUserInfo == null &&
        base.rawQuery == null &&
        base.rawFragment == null &&
        base.path in setOf("", "/"),
    )
    require(connectMs > 0)
    require(deadlineMs >= connectMs)
    // Caps a response body at 1 MiB at most. The deadline may not be shorter than the connect
    // timeout.
    require(maxResponseBytes in 1..1_048_576)
  }

  // Never passes a bearer. In the default mode only knownRoute can match, and in provider mode
  // only the bearer-free auth routes can.
  override suspend fun request(
    method: String,
    path: String,
    idempotencyKey: String?,
    body: String,
  ): RegistrationWireReply = exchange(method, path, idempotencyKey, body, null)

  suspend fun exchange(
    method: String,
    path: String,
    idempotencyKey: String? = null,
    body: String? = null,
    bearerToken: String? = null,
  ): RegistrationWireReply =
    suspendCancellableCoroutine { cont ->
      val bearer = bearerToken
      // The registration POST needs a UUID-shaped idempotency key and a body. The legal-documents
      // GET must have neither.
      val knownRoute =
        method == "GET" && path == "/v1/legal/documents" && idempotencyKey == null && body == null ||
          method == "POST" &&
          path == "/v1/registrations" &&
          idempotencyKey?.matches(UUID_PATTERN) == true &&
          body != null
      // "/v1/clubs/<uuid>/entry" splits into five parts, with an empty first part, and
      // ".../home/view" splits into six. A query string stays inside the last part and so fails
      // the equality checks.
      val parts = path.split('/')
      val clubId = parts.getOrNull(3)
      val clubRoute = parts.size in 5..6 && parts[0].isEmpty() &&
        parts[1] == "v1" && parts[2] == "clubs" && clubId?.matches(UUID_PATTERN) == true && when {
        method == "GET" && body == null -> (parts.size == 5 && parts[4] == "entry") ||
          (parts.size == 6 && parts[4] == "home" && parts[5] == "view")
        method == "POST" && parts.size == 5 -> when {
          // Membership and claim POSTs accept only the literal body "{}". Event POSTs accept a
          // body of 30 to 12,000 characters.
          body == "{}" && parts[4] in setOf("membership-requests", "president-claims") -> true
          parts[4] == "events" && body != null -> body.length in 30..12_000
          else -> false
        }
        else -> false
      }
      // An unparseable events path yields null, which leaves query and selector empty so neither
      // event rule can match.
      val eventsUrl = path.takeIf { it.startsWith("/rest/v1/platform_events?") }?.let {
        runCatching { URI(path) }.getOrNull()
      }
      val query = eventsUrl?.rawQuery.orEmpty()
      val selector = eventsUrl?.query.orEmpty()
      // The capture takes any 36 hex-or-dash characters. UUID_PATTERN then decides whether it is a
      // real id.
      val clubOnly = Regex("(?:^|&)club_id=eq[.]([0-9a-f-]{36})(?:&|$)").find(selector)
        ?.groupValues?.getOrNull(1)
      val id = Regex("(?:^|&)id=eq[.]([0-9a-f-]{36})(?:&|$)").find(selector)
        ?.groupValues?.getOrNull(1)
      val eventColumns = "select=id,club_id,title,description,starts_at,ends_at,status"
      // Both shapes need the DRAFT filter and the fixed column list. Either it is a page (no id,
      // fixed order, limit=100, numeric offset) or a single-row lookup by id with all four field
      // filters. The checks are substring tests on the decoded query, so extra parameters still
      // pass.
      val eventList = provider &&
        bearer != null &&
        method == "GET" &&
        body == null &&
        eventsUrl?.rawFragment == null &&
        clubOnly?.matches(UUID_PATTERN) == true &&
        selector.contains(eventColumns) &&
        selector.contains("status=eq.DRAFT") &&
        (
          id == null &&
            selector.contains("order=starts_at.asc,id.asc") &&
            selector.contains("limit=100") &&
            Regex("(?:^|&)offset=[0-9]+(?:&|$)").containsMatchIn(selector) ||
            id?.matches(UUID_PATTERN) == true &&
            selector.contains("starts_at=eq.") &&
            selector.contains("ends_at=eq.") &&
            selector.contains("title=eq.") &&
            selector.contains("description=eq.")
          )
      // The raw query must match exactly, in the order club_id, id, status. The body must not
      // contain the quoted keys "status" or "club_id".
      val eventWrite = provider &&
        bearer != null &&
        method == "PATCH" &&
        body != null &&
        eventsUrl?.rawFragment == null &&
        clubOnly?.matches(UUID_PATTERN) == true &&
        id?.matches(UUID_PATTERN) == true &&
        query.matches(Regex("^club_id=eq[.][0-9a-f-]{36}&id=eq[.][0-9a-f-]{36}&status=eq[.]DRAFT$")) &&
        body.length in 30..12_000 &&
        !body.contains("\"status\"") &&
        !body.contains("\"club_id\"")
      // Bearer routes for the default mode, always without an idempotency key. The club search
      // allows only the single query parameter, because any '&' in the raw query fails it.
      val authenticated = !provider && idempotencyKey == null && bearer != null &&
        (
          (
            method == "GET" &&
              path == "/v1/self/legal/status" &&
              body == null
            ) ||
            (
              method == "POST" &&
                path in setOf(
                  "/v1/session/bootstrap",
                  "/v1/self/legal/terms/accept",
                  "/v1/self/legal/privacy/present",
                )
              ) ||
            (
              clubRoute ||
                (
                  method == "GET" &&
                    path.startsWith("/v1/clubs?query=") &&
                    URI(path).rawFragment == null &&
                    URI(path).rawQuery?.contains('&') == false &&
                    body == null
                )
            )
        )
      val key = publishableKey
      // The key must carry the prefix and contain no space or control characters, since it is sent
      // as a header. The recover route forbids a bearer and any second parameter after
      // redirect_to.
      val publishable = provider &&
        idempotencyKey == null &&
        key?.startsWith("sb_publishable_") == true &&
        key.all { it.code >= 33 } &&
        (
          (
            method == "POST" &&
              path in setOf(
                "/auth/v1/token?grant_type=password",
                "/auth/v1/token?grant_type=refresh_token",
                "/auth/v1/token?grant_type=pkce",
              ) &&
              body != null
            ) ||
            (
              method == "POST" &&
                path.startsWith("/auth/v1/recover?redirect_to=") &&
                URI(path).rawFragment == null &&
                !path.substringAfter("redirect_to=").contains('&') &&
                bearer == null &&
                body != null
            ) ||
            (
              method == "POST" &&
                path in setOf("/auth/v1/logout?scope=local", "/auth/v1/logout?scope=global") &&
                bearer != null
            ) ||
            (
              method == "PUT" &&
                path == "/auth/v1/user" &&
                bearer != null &&
                body != null
            )
        )
      // The bearer goes into the Authorization header. It is limited to 32,768 characters with no
      // whitespace or control characters.
      val bearerValid = bearer == null ||
        (bearer.isNotBlank() && bearer.length <= 32_768 && bearer.all { it.code >= 33 })
      // Requests outside the allow-list fail without opening a connection.
      if ((if (provider) !(publishable || eventList || eventWrite) else !(knownRoute || authenticated)) ||
        !bearerValid
      ) {
        cont.resumeWithException(
          AccountFailure(AccountError.UNAVAILABLE),
        )
        return@suspendCancellableCoroutine
      }
      // Set on the worker thread and read by abort from the timer or cancellation thread, hence
      // the atomic reference.
      val connection = AtomicReference<HttpsURLConnection>()
      val settled = AtomicBoolean(false)
      // Assigned only after submission, so a fast worker may still see a null timerTask. The check
      // at the end of the try covers that case.
      var timerTask: ScheduledFuture<*>? = null
      var work: Future<*>? = null
      // Cancels the worker and disconnects the open connection on the cleanup pool.
      fun abort() {
        work?.cancel(true)
        connection.get()?.let {
          cleanup.execute {
            runCatching { it.disconnect() }
          }
        }
      }
      cont.invokeOnCancellation {
        // Marking settled first stops the worker and the timer from resuming a cancelled
        // continuation.
        settled.set(true)
        timerTask?.cancel(false)
        abort()
      }
      try {
        work = workers.submit(Runnable {
          try {
            // A failed require is caught below and becomes UNAVAILABLE, like every other exception
            // on the worker.
            require(CookieHandler.getDefault() == null)
            val url = base.resolve(path)
            val target = open(url)
            connection.set(target)
            // Covers cancellation or timeout that lands after submission but before the connection
            // reference was stored.
            if (!cont.isActive || settled.get()) {
              target.disconnect()
            } else {
              // Redirects are not followed, and any 3xx code is rejected after the response
              // arrives.
              target.instanceFollowRedirects = false
              target.useCaches = false
              target.connectTimeout = connectMs
              target.readTimeout = deadlineMs
              target.requestMethod = method
              target.setRequestProperty("Accept", "application/json")
              target.setRequestProperty("Cache-Control", "no-store")
              if (provider) target.setRequestProperty("apikey", publishableKey)
              bearer?.let { target.setRequestProperty("Authorization", "Bearer $it") }
              body?.let {
                val bytes = it.toByteArray(Charsets.UTF_8)
                // The body is capped at 128 KiB of UTF-8 and sent with an exact fixed length.
                require(bytes.size <= 131_072)
                target.doOutput = true
                target.setFixedLengthStreamingMode(bytes.size)
                target.setRequestProperty("Content-Type", "application/json")
                idempotencyKey?.let { value -> target.setRequestProperty("Idempotency-Key", value) }
                target.outputStream.use { output -> output.write(bytes) }
              }
              val code = target.responseCode
              require(code !in 300..399)
              // A 204 from logout or a draft event update has no JSON body, so it skips the
              // content-type check and yields empty text.
              if (provider && method == "POST" && path.startsWith("/auth/v1/logout?scope=") && code == 204) {
                if (settled.compareAndSet(false, true) && cont.isActive) {
                  cont.resume(RegistrationWireReply(204, "", null))
                }
                return@Runnable
              }
              if (eventWrite && code == 204) {
                if (settled.compareAndSet(false, true) && cont.isActive) {
                  cont.resume(RegistrationWireReply(204, "", null))
                }
                return@Runnable
              }
              // Parameters such as "; charset=utf-8" are dropped and the comparison ignores case.
              require(target.contentType?.substringBefore(';')?.trim()?.equals("application/json", true) == true)
              // Codes of 400 and above read the error stream. A null stream fails the request.
              val stream = if (code >= 400) target.errorStream else target.inputStream
              requireNotNull(stream)
              val payload = stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2_048)
                while (true) {
                  val count = input.read(buffer)
                  if (count < 0) break
                  // Each read must fit the remaining allowance. With maxResponseBytes 1,000 and
                  // 900 bytes already buffered, a 200-byte read fails.
                  require(count <= maxResponseBytes - output.size())
                  output.write(buffer, 0, count)
                }
                output.toByteArray()
              }
              val reply = RegistrationWireReply(
                code,
                payload.decodeToString(throwOnInvalidSequence = true),
                target.getHeaderField("Retry-After"),
              )
              if (settled.compareAndSet(false, true) && cont.isActive) cont.resume(reply)
            }
          } catch (_: Exception) {
            if (settled.compareAndSet(false, true) && cont.isActive) {
              cont.resumeWithException(
                AccountFailure(AccountError.UNAVAILABLE),
              )
            }
          } finally {
            // Runs on every worker exit, so the timer cannot fire after the reply and the
            // connection is always released.
            timerTask?.cancel(false)
            connection.get()?.disconnect()
          }
        })
        // The deadline counts from submission, so time spent waiting in the queue counts against
        // it too.
        timerTask = timer.schedule(
          Runnable {
            if (settled.compareAndSet(false, true)) {
              abort()
              if (cont.isActive) {
                cont.resumeWithException(
                  AccountFailure(AccountError.UNAVAILABLE),
                )
              }
            }
          },
          deadlineMs.toLong(),
          TimeUnit.MILLISECONDS,
        )
        // If the worker settled before timerTask was assigned, its cancel saw null, so the timer
        // is cancelled here.
        if (settled.get()) timerTask?.cancel(false)
      } catch (_: RejectedExecutionException) {
        abort()
        if (settled.compareAndSet(false, true) && cont.isActive) {
          cont.resumeWithException(
            AccountFailure(AccountError.UNAVAILABLE),
          )
        }
      }
    }

  companion object {
    /**
     * Shared by every instance, with four fixed threads and at most 32 queued calls. A 37th
     * concurrent call is rejected by AbortPolicy, and the daemon threads never keep the process
     * alive.
     */
    private val workers = ThreadPoolExecutor(
      4,
      4,
      0L,
      TimeUnit.MILLISECONDS,
      ArrayBlockingQueue(32),
      ThreadFactory { Thread(it, "registration-https").apply { isDaemon = true } },
      ThreadPoolExecutor.AbortPolicy(),
    )
    /**
     * Its single thread only flips settled and hands the disconnect to cleanup, so one deadline
     * cannot hold up the others.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor(
      ThreadFactory { Thread(it, "registration-deadline").apply { isDaemon = true } },
    )
    private val cleanup = Executors.newFixedThreadPool(
      2,
      ThreadFactory { Thread(it, "registration-cleanup").apply { isDaemon = true } },
    )
  }
}

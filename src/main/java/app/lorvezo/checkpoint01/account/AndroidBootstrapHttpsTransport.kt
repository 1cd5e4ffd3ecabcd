/*
 * Sends one HTTPS POST with an empty body and a bearer token to a single fixed path, and decodes
 * the reply into a BootstrapWireResponse through a suspend call. The origin is checked once, at
 * construction. Each call runs the blocking exchange on a shared worker pool, while a single
 * scheduled timer sets an overall deadline and a small pool disconnects aborted connections. An
 * AtomicBoolean lets exactly one of the worker, the timer, cancellation or a rejected submit
 * settle the continuation. Every failure surfaces as AccountFailure(UNAVAILABLE).
 * androidBootstrapGateway wraps this transport in a SessionBootstrapClient inside a
 * BootstrapAccountGateway.
 */
package app.lorvezo.checkpoint01.account

import java.io.ByteArrayOutputStream
import java.net.CookieHandler
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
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

/** HTTPS-only bearer transport for the POST-only mobile bootstrap route. */
class AndroidBootstrapHttpsTransport(
    origin: String,
    private val connectTimeoutMs: Int,
    private val responseTimeoutMs: Int,
    private val open: (URI) -> HttpsURLConnection = { target ->
        target.toURL().openConnection() as HttpsURLConnection
    },
) : BootstrapHttpsTransport {
    // The origin must be a bare https scheme and host, with path empty or "/". An origin with a
    // path such as "/api", user info, a query or a fragment makes the constructor throw
    // IllegalArgumentException.
    private val base = URI(origin).also { uri ->
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrEmpty() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.path in listOf("", "/"),
        )
        // This runs inside the also block, so a zero or negative timeout also fails construction.
        require(connectTimeoutMs > 0 && responseTimeoutMs > 0)
    }

    override suspend fun postEmpty(path: String, bearer: String): BootstrapWireResponse =
        suspendCancellableCoroutine { continuation ->
            if (path != "/v1/session/bootstrap" || bearer.isBlank() || bearer.any { it == '\r' || it == '\n' }) {
                continuation.resumeWithException(AccountFailure(AccountError.UNAVAILABLE))
                return@suspendCancellableCoroutine
            }
            // The worker thread sets this, and abort reads it from the cancelling or timer thread,
            // which is why it is atomic.
            val connectionReference = AtomicReference<HttpsURLConnection?>()
            var task: Future<*>? = null
            // The first party to flip this from false to true owns the outcome, and every later
            // party does nothing.
            val finished = AtomicBoolean(false)
            var deadline: ScheduledFuture<*>? = null

            // Cancels the worker and disconnects off the calling thread.
            fun abort() {
                task?.cancel(true)
                connectionReference.get()?.let { connection -> cleanup.execute { connection.disconnect() } }
            }

            // Marking finished here makes a late worker result get dropped, and stops the deadline
            // before aborting.
            continuation.invokeOnCancellation {
                finished.set(true)
                deadline?.cancel(false)
                abort()
            }
            try {
                task = workers.submit(Runnable {
                    try {
                        try {
                            require(CookieHandler.getDefault() == null)
                            val connection = open(base.resolve(path))
                            connectionReference.set(connection)
                            // A call cancelled between submit and open is dropped here, before any
                            // request bytes are sent.
                            if (!continuation.isActive || finished.get()) {
                                connection.disconnect()
                                return@Runnable
                            }
                            connection.instanceFollowRedirects = false
                            connection.useCaches = false
                            connection.connectTimeout = connectTimeoutMs
                            connection.readTimeout = responseTimeoutMs
                            connection.requestMethod = "POST"
                            connection.doOutput = true
                            // Content-Length is fixed at zero, and opening then closing the output
                            // stream commits that empty body.
                            connection.setFixedLengthStreamingMode(0)
                            connection.setRequestProperty("Authorization", "Bearer $bearer")
                            connection.setRequestProperty("Accept", "application/json")
                            connection.setRequestProperty("Cache-Control", "no-store")
                            connection.outputStream.use { }
                            val status = connection.responseCode
                            // Redirects are not followed, so any 3xx response counts as a failure
                            // rather than a new request.
                            require(status !in 300..399)
                            val declared = connection.contentType
                            require(
                                declared != null &&
                                    declared.substringBefore(';').trim().equals("application/json", ignoreCase = true),
                            )
                            // Error statuses are read from errorStream so the decoder still gets
                            // the JSON body of a 4xx or 5xx reply.
                            val stream = if (status >= 400) connection.errorStream else connection.inputStream
                            require(stream != null)
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(2048)
                            val body = stream.use {
                                while (true) {
                                    val count = it.read(buffer)
                                    if (count < 0) break
                                    // The check runs before the write. For example, 31,000 bytes
                                    // already held plus a 2,048-byte read gives 33,048, which is
                                    // over 32,768 and fails.
                                    require(output.size() + count <= 32 * 1024)
                                    output.write(buffer, 0, count)
                                }
                                output.toByteArray()
                            }
                            // Invalid UTF-8 throws here, so it lands in the catch below.
                            val response = BootstrapResponseDecoder.decode(status, body.decodeToString(throwOnInvalidSequence = true))
                            if (finished.compareAndSet(false, true) && continuation.isActive) {
                                continuation.resume(response)
                            }
                        } catch (_: Exception) {
                            if (finished.compareAndSet(false, true) && continuation.isActive) {
                                continuation.resumeWithException(AccountFailure(AccountError.UNAVAILABLE))
                            }
                        }
                    } finally {
                        // This also runs after the early return, so the connection is always
                        // disconnected on the worker thread.
                        deadline?.cancel(false)
                        connectionReference.get()?.disconnect()
                    }
                })
                // The timer starts at submit, so responseTimeoutMs bounds connecting, queue
                // waiting and reading together, not just the reads.
                deadline = timer.schedule(Runnable {
                    if (finished.compareAndSet(false, true)) {
                        abort()
                        if (continuation.isActive) continuation.resumeWithException(AccountFailure(AccountError.UNAVAILABLE))
                    }
                }, responseTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                // If the worker finished before deadline was assigned, its finally saw null, so
                // the timer is cancelled here instead.
                if (finished.get()) deadline?.cancel(false)
            } catch (_: RejectedExecutionException) {
                // This is reached when the worker queue is full or the timer rejects the task.
                abort()
                if (finished.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resumeWithException(AccountFailure(AccountError.UNAVAILABLE))
                }
            }
        }

    companion object {
        /**
         * There are four threads and a queue of 32, so with 36 calls already in flight the next
         * submit is rejected by AbortPolicy.
         */
        private val workers = ThreadPoolExecutor(
            4,
            4,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(32),
            ThreadFactory { task -> Thread(task, "bootstrap-mobile-https").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )
        /**
         * disconnect may block, so it runs here rather than on the cancelling thread or the single
         * timer thread.
         */
        private val cleanup: ExecutorService = Executors.newFixedThreadPool(2) { task ->
            Thread(task, "bootstrap-mobile-cleanup").apply { isDaemon = true }
        }
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "bootstrap-mobile-deadline").apply { isDaemon = true }
        }
    }
}

/**
 * This combines the given account gateway with a bootstrap client that uses this transport.
 */
fun androidBootstrapGateway(
    accounts: AccountGateway,
    origin: String,
    connectTimeoutMs: Int,
    responseTimeoutMs: Int,
): AccountGateway = BootstrapAccountGateway(
    accounts,
    SessionBootstrapClient(
        AndroidBootstrapHttpsTransport(origin, connectTimeoutMs, responseTimeoutMs),
    ),
)

// Stands in for the network: one HTTPS server on 127.0.0.1 that plays all five origins the app
// talks to, told apart by the Host header (backend, Supabase-style auth with PostgREST, football
// reader, club reader), plus the stub-only /_stub/ paths for reading mail and resetting state.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

internal class Req(
    val method: String,
    val path: String,
    val rawQuery: String?,
    private val headers: Headers,
    val body: String,
) {
    fun header(name: String): String? = headers.getFirst(name)
    /**
     * The scheme must be exactly "Bearer " here, though HTTP treats authentication scheme names
     * case-insensitively.
     */
    val bearer get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    /** Decoded query parameters; `+` reads as a space, as URLEncoder wrote it. */
    val params: Map<String, String> by lazy {
        // A parameter given more than once keeps only its last value, so PostgREST-style repeated
        // filters such as age=gte.18&age=lte.21 reduce to the last one.
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
    }
    fun jsonBody() = jsonObject(body)
    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}

internal class Reply(
    val status: Int,
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val type: String = "application/json; charset=utf-8",
)

internal fun jsonReply(status: Int, value: Any?, headers: Map<String, String> = emptyMap()) =
    Reply(status, json(value), headers)

object StubServers {
    private var server: HttpsServer? = null
    private var port = 443
    private var seedFile = "stubs/seed.json"
    private var authBase = "https://localhost"
    @Volatile private var state: StubState? = null

    /**
     * Args, all optional: port (443), keystore (target/stub-keystore.p12), keystore password
     * (lorvezo-stub), seed file (stubs/seed.json), runtime config (src/main/assets/lorvezo-runtime.json).
     * Serves until the process ends.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val serving = start(
            args.getOrNull(0)?.toInt() ?: 443,
            args.getOrElse(1) { "target/stub-keystore.p12" },
            args.getOrElse(2) { "lorvezo-stub" },
            args.getOrElse(3) { "stubs/seed.json" },
            args.getOrElse(4) { "src/main/assets/lorvezo-runtime.json" },
        )
        check(serving) { "port ${args.getOrNull(0) ?: 443} is already taken" }
        println("stubs: serving https://127.0.0.1:$port (mail: GET /_stub/mail?to=ADDRESS)")
        CountDownLatch(1).await()
    }

    /**
     * Starts the server in this JVM and returns true, or returns false when the port is already
     * taken (e.g. by the instance Maven started), in which case [mailbox] and [reset] talk to that
     * one over HTTPS. Calling it again while serving does nothing.
     */
    @JvmStatic
    @Synchronized
    fun start(
        port: Int = 443,
        keystore: String = "target/stub-keystore.p12",
        password: String = "lorvezo-stub",
        seed: String = "stubs/seed.json",
        runtimeConfig: String = "src/main/assets/lorvezo-runtime.json",
    ): Boolean {
        if (server != null) return true
        this.port = port
        // The mailed links point at the auth origin the app is configured with.
        val ref = File(runtimeConfig).takeIf { it.isFile }?.let { jsonObject(it.readText())?.get("auth_project_ref") }
        authBase = "https://" + (if (ref is String) "$ref.supabase.co" else "localhost") + (if (port == 443) "" else ":$port")
        seedFile = seed
        state = StubState.load(seed, authBase)
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(keystore).use { keys.load(it, password.toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        val https = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (_: BindException) {
            return false
        }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newFixedThreadPool(8) { Thread(it, "stub-https").apply { isDaemon = true } }
        https.createContext("/") { serve(it) }
        https.start()
        server = https
        return true
    }

    /** Links mailed to [address], oldest first. */
    @JvmStatic
    fun mailbox(address: String): List<String> {
        val local = state
        if (server != null && local != null) return synchronized(local) { local.mail[address.lowercase()].orEmpty().toList() }
        return remote("GET", "/_stub/mail?to=" + URLEncoder.encode(address, "UTF-8")).lines().filter { it.isNotEmpty() }
    }

    /** Reloads the seed: all sessions, registrations, drafts and mail are dropped. */
    @JvmStatic
    fun reset() {
        if (server != null) state = StubState.load(seedFile, authBase) else remote("POST", "/_stub/reset")
    }

    private fun remote(method: String, path: String): String {
        val c = URI("https://localhost" + (if (port == 443) "" else ":$port") + path).toURL().openConnection() as HttpsURLConnection
        c.requestMethod = method
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val req = Req(exchange.requestMethod, uri.rawPath, uri.rawQuery, exchange.requestHeaders, exchange.requestBody.readBytes().decodeToString())
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val current = state!!
            // Every request runs one at a time under the lock of the current state, though the
            // pool has eight threads; a reset swaps in a new state object, so a request already in
            // flight finishes on the old one.
            synchronized(current) { route(current, host, req) }
        } catch (e: Exception) {
            jsonReply(500, linkedMapOf("code" to "INTERNAL", "retryable" to true, "reference_id" to uuid(), "message_key" to "error.internal", "message" to e.toString()))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val bytes = reply.body?.toByteArray(Charsets.UTF_8)
        if (bytes != null) exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes != null && bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }

    /**
     * Picks the origin by host name, or for the readers by their one path, which no other origin
     * uses (the backend's club paths all carry a UUID), so any reader host works.
     */
    private fun route(s: StubState, host: String, req: Req): Reply = when {
        req.path == "/_stub/mail" ->
            Reply(200, s.mail[req.params["to"].orEmpty().lowercase()].orEmpty().joinToString("") { "$it\n" }, type = "text/plain; charset=utf-8")
        req.path == "/_stub/reset" && req.method == "POST" -> { state = StubState.load(seedFile, authBase); Reply(204) }
        req.path == "/auth/v1/verify" -> AuthStub.verify(s, req)
        host.endsWith(".supabase.co") -> AuthStub.handle(s, req)
        host.startsWith("lorvezo-club-read.") || req.path == "/v1/clubs/current" -> ReaderStubs.club(s, req)
        "football" in host || req.path == "/v1/football/current" -> ReaderStubs.football(s, req)
        else -> BackendStub.handle(s, req)
    }
}

package app.lorvezo.checkpoint01.account

import java.net.URISyntaxException

/**
 * bearer is null for unauthenticated calls, such as fetching signup documents.
 */
interface LegalHttpsTransport {
    @Throws(URISyntaxException::class)
    suspend fun request(
        method: String,
        path: String,
        bearer: String?,
        body: String?,
    ): LegalWireReply
}

/** The auth transport has the same request shape. */
typealias ManagedAuthTransport = LegalHttpsTransport

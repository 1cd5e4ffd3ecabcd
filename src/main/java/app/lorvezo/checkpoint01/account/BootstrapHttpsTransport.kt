/*
 * Contract for posting an empty request to a path using a bearer token.
 */
package app.lorvezo.checkpoint01.account

import java.net.URISyntaxException

interface BootstrapHttpsTransport {
    @Throws(AccountFailure::class, URISyntaxException::class)
    suspend fun postEmpty(path: String, bearer: String): BootstrapWireResponse
}

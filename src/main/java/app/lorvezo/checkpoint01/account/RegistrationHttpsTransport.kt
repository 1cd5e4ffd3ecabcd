/*
 * Performs one HTTPS request with an optional idempotency key and returns the wire reply.
 */
package app.lorvezo.checkpoint01.account

import java.net.URISyntaxException

interface RegistrationHttpsTransport {
    @Throws(URISyntaxException::class)
    suspend fun request(method: String, path: String, idempotencyKey: String?, body: String): RegistrationWireReply
}

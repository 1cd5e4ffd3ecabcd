/*
 * Posts a session's access token to the bootstrap endpoint and turns the reply into a
 * BootstrapDecision or an AccountFailure. Transport errors become UNAVAILABLE, and success
 * requires status 200, no error code, next step CLUB_DISCOVERY and a lowercase hyphenated actor
 * ID.
 */
package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException

class SessionBootstrapClient(private val https: BootstrapHttpsTransport) {
    suspend fun bootstrap(session: SessionMaterial): BootstrapDecision {
        if (session.accessToken.isBlank() || session.accessToken.any { it == '\r' || it == '\n' }) {
            throw AccountFailure(AccountError.INVALID_CREDENTIALS)
        }
        val response = try {
            https.postEmpty("/v1/session/bootstrap", session.accessToken)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
        if (
            response.status != 200 ||
            response.errorCode != null ||
            response.nextStep != "CLUB_DISCOVERY" ||
            response.actorId?.let {
                // A null actorId gives null, not true, so it fails like uppercase hex.
                Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(it)
            } != true
        ) {
            throw AccountFailure(
                when {
                    response.status == 401 && response.errorCode == "AUTHENTICATION_REQUIRED" ->
                        AccountError.INVALID_CREDENTIALS
                    response.status == 403 && response.errorCode == "FORBIDDEN" ->
                        AccountError.IDENTITY_DENIED
                    else -> AccountError.UNAVAILABLE
                },
            )
        }
        return BootstrapDecision(true, true, true, response.actorId)
    }
}

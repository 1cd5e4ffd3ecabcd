/*
 * Delegates every AccountGateway member to `accounts` except `bootstrap`, which goes to
 * `bootstrapClient`.
 */
package app.lorvezo.checkpoint01.account

internal class BootstrapAccountGateway(
    private val accounts: AccountGateway,
    private val bootstrapClient: SessionBootstrapClient,
) : AccountGateway by accounts {
    override suspend fun bootstrap(session: SessionMaterial): BootstrapDecision =
        bootstrapClient.bootstrap(session)
}

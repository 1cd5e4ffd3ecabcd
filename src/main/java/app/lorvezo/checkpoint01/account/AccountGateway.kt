/*
 * Suspending contract for account operations; login and refresh return SessionMaterial, which
 * bootstrap, refresh and revoke take as input.
 */
package app.lorvezo.checkpoint01.account

interface AccountGateway {
    @Throws(AccountFailure::class)
    suspend fun bootstrap(session: SessionMaterial): BootstrapDecision
    suspend fun register(command: RegistrationCommand, emailRedirectTo: String)
    suspend fun login(credentials: Credentials): SessionMaterial
    suspend fun refresh(session: SessionMaterial): SessionMaterial
    @Throws(AccountFailure::class)
    suspend fun revoke(session: SessionMaterial)
    suspend fun recover(email: String)
}

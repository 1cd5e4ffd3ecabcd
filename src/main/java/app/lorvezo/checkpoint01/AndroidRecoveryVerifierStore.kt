/*
 * Delegates the recovery verifier to a credential vault in the "recovery" slot, passing reads,
 * writes and clears straight through.
 */
package app.lorvezo.checkpoint01

import android.content.Context

import app.lorvezo.checkpoint01.account.RecoveryVerifierStore

internal class AndroidRecoveryVerifierStore(context: Context) : RecoveryVerifierStore {
    private val vault = AndroidCredentialVault(context, "recovery")
    override fun read(): String? = vault.read()
    override fun write(verifier: String) = vault.write(verifier)
    override fun clear() = vault.clear()
}

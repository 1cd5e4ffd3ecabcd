/*
 * Persists the access and refresh tokens as one JSON string in a credential vault named "session".
 * Write serializes the two tokens, read parses them back, and clear delegates to the vault.
 */
package app.lorvezo.checkpoint01

import android.content.Context
import app.lorvezo.checkpoint01.account.SecureSessionStore
import app.lorvezo.checkpoint01.account.SessionMaterial
import org.json.JSONObject

internal class AndroidSecureSessionStore(
    context: Context,
) : SecureSessionStore {
    private val vault = AndroidCredentialVault(context, "session")

    override fun read(): SessionMaterial? = vault.read()?.let { serialized ->
        val parsed = JSONObject(serialized)
        // Read requires exactly these two keys, so JSON with an extra or missing key makes read
        // throw rather than return a session.
        require(
            parsed.keys().asSequence().toSet() ==
                setOf("access_token", "refresh_token"),
        )
        SessionMaterial(
            parsed.getString("access_token"),
            parsed.getString("refresh_token"),
        )
    }

    override fun write(session: SessionMaterial) = vault.write(
        JSONObject()
            .put("access_token", session.accessToken)
            .put("refresh_token", session.refreshToken)
            .toString(),
    )

    override fun clear() = vault.clear()
}

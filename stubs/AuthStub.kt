// Stands in for the Supabase-style auth service at https://<auth_project_ref>.supabase.co/auth/v1/:
// password, refresh_token and pkce token grants, password recovery by a mailed PKCE link, logout,
// password change, and the /auth/v1/verify page that a mailed signup link opens. Its PostgREST
// half (/rest/v1/...) is in RestStub.kt.
package stubs

import java.security.MessageDigest
import java.util.Base64

internal object AuthStub {
    private val challengeForm = Regex("[A-Za-z0-9_-]{43}")

    fun handle(s: StubState, r: Req): Reply {
        // The gateway refuses any call without a publishable key.
        if (r.header("apikey")?.startsWith("sb_publishable_") != true) {
            return error(401, "no_api_key", "No API key found in request")
        }
        return when {
            r.path.startsWith("/rest/v1/") -> RestStub.handle(s, r)
            r.method == "POST" && r.path == "/auth/v1/token" -> token(s, r)
            r.method == "POST" && r.path == "/auth/v1/recover" -> recover(s, r)
            r.method == "POST" && r.path == "/auth/v1/logout" -> logout(s, r)
            r.method == "PUT" && r.path == "/auth/v1/user" -> updateUser(s, r)
            else -> error(404, "not_found", "No such endpoint")
        }
    }

    /** Opening the mailed signup link confirms the address and redirects to the app. */
    fun verify(s: StubState, r: Req): Reply {
        val redirect = r.params["redirect_to"]
        // Only type=signup is handled here; the Supabase auth verify endpoint also takes other
        // types, such as recovery and magiclink.
        if (r.params["type"] != "signup" || redirect == null) return error(400, "validation_failed", "Unsupported verification")
        val user = s.signupTokens.remove(r.params["token"].orEmpty())
            ?: return error(403, "otp_expired", "Email link is invalid or has expired")
        user.confirmed = true
        return Reply(303, headers = mapOf("Location" to redirect))
    }

    private fun error(status: Int, code: String, message: String) =
        jsonReply(status, linkedMapOf("code" to status, "error_code" to code, "msg" to message))

    private fun tokens(pair: Pair<String, String>, user: User) = jsonReply(
        200,
        linkedMapOf(
            "access_token" to pair.first, "token_type" to "bearer", "expires_in" to 3600,
            "refresh_token" to pair.second, "user" to userJson(user),
        ),
    )

    private fun userJson(user: User) = linkedMapOf("id" to user.id, "email" to user.email, "role" to "authenticated")

    private fun token(s: StubState, r: Req): Reply {
        val b = r.jsonBody() ?: return error(400, "bad_json", "Could not parse request body as JSON")
        return when (r.params["grant_type"]) {
            "password" -> {
                val user = s.userByEmail(b["email"] as? String ?: "")
                when {
                    user == null || user.password != b["password"] -> error(400, "invalid_credentials", "Invalid login credentials")
                    !user.confirmed -> error(400, "email_not_confirmed", "Email not confirmed")
                    else -> tokens(s.newSession(user), user)
                }
            }
            "refresh_token" -> {
                val session = s.refresh[b["refresh_token"] as? String ?: ""]
                    ?: return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                tokens(s.rotate(session), session.user)
            }
            "pkce" -> {
                val code = b["auth_code"] as? String ?: ""
                val verifier = b["code_verifier"] as? String ?: ""
                val flow = s.recoveries[code]
                if (flow == null || challenge(verifier) != flow.challenge) {
                    return error(400, "flow_state_not_found", "invalid flow state, no valid flow state found")
                }
                s.recoveries.remove(code)
                // Following a recovery link proves the address too.
                flow.user.confirmed = true
                tokens(s.newSession(flow.user), flow.user)
            }
            else -> error(400, "unsupported_grant_type", "Unsupported grant type")
        }
    }

    private fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)),
    )

    /** Mails `<redirect_to>?code=<code>` to a known address; unknown ones get the same empty reply. */
    private fun recover(s: StubState, r: Req): Reply {
        val b = r.jsonBody()
        val redirect = r.params["redirect_to"]
        val email = b?.get("email") as? String
        val challenge = b?.get("code_challenge") as? String
        if (
            r.params.keys != setOf("redirect_to") || redirect?.startsWith("app.lorvezo.mobile://") != true ||
            email.isNullOrBlank() || challenge?.matches(challengeForm) != true ||
            (b["code_challenge_method"] as? String)?.lowercase() != "s256"
        ) {
            return error(400, "validation_failed", "Invalid recovery request")
        }
        s.userByEmail(email)?.let { user ->
            val code = uuid()
            s.recoveries[code] = RecoveryFlow(user, challenge)
            s.send(user.email, "$redirect?code=$code")
        }
        return jsonReply(200, emptyMap<String, Any?>())
    }

    private fun logout(s: StubState, r: Req): Reply {
        val session = s.access[r.bearer ?: ""] ?: return error(401, "bad_jwt", "invalid JWT")
        // Only the global and local scopes are accepted here; Supabase logout also takes
        // scope=others, which ends every session of the user except the current one.
        when (r.params["scope"]) {
            "global" -> s.access.values.filter { it.user == session.user }.toSet().forEach(s::end)
            "local", null -> s.end(session)
            else -> return error(400, "validation_failed", "Unsupported logout scope")
        }
        return Reply(204)
    }

    private fun updateUser(s: StubState, r: Req): Reply {
        val user = s.userFor(r.bearer) ?: return error(401, "bad_jwt", "invalid JWT")
        val password = r.jsonBody()?.get("password") as? String
        // Any non-blank password is accepted here; the Supabase auth service also rejects
        // passwords shorter than its configured minimum, which is six characters by default.
        if (password.isNullOrBlank()) return error(422, "weak_password", "Password should not be empty")
        user.password = password
        return jsonReply(200, userJson(user))
    }
}

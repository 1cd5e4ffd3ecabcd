package app.lorvezo.checkpoint01.account

/**
 * The access and refresh tokens of one signed-in session; callers compare instances by identity.
 */
class SessionMaterial(val accessToken: String, val refreshToken: String)

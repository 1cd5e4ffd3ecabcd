/*
 * Searches clubs over the HTTPS transport using the session's access token and checks every result
 * strictly. The query is validated, encoded by the injected function and placed in the URL, and a
 * non-200 status maps to an account error. The body goes through
 * BootstrapResponseDecoder.objectValue; its failures, like the require and cast failures here, are
 * not caught in this method.
 */
package app.lorvezo.checkpoint01.account

class ClubDiscoveryClient(
    private val transport: LegalHttpsTransport,
    private val encode: (String) -> String,
) : ClubDiscoveryGateway {

    override suspend fun search(session: SessionMaterial, query: String): List<DiscoveryClub> {
        // The query must be 1 to 160 characters long with no control characters.
        require(query.isNotEmpty() && query.length <= 160 && query.none { it.code < 32 })

        val response = transport.request("GET", "/v1/clubs?query=${encode(query)}", session.accessToken, null)

        if (response.status != 200) {
            throw AccountFailure(
                when (response.status) {
                    401 -> AccountError.INVALID_CREDENTIALS
                    403 -> AccountError.IDENTITY_DENIED
                    else -> AccountError.UNAVAILABLE
                },
            )
        }

        val root = BootstrapResponseDecoder.objectValue(response.json, 131_072)

        require(root.keys == setOf("clubs"))
        val items = root["clubs"] as? List<*> ?: throw AccountFailure(AccountError.UNAVAILABLE)
        require(items.size <= 50)

        return items.map { item ->
            val club = item as? Map<*, *> ?: error("shape")
            // Each club needs exactly these three keys; extra or missing keys fail.
            require(club.keys == setOf("club_id", "display_name", "locality"))

            val clubId = club["club_id"] as String
            require(clubId.matches(UUID_PATTERN))

            val displayName = club["display_name"] as String
            val locality = club["locality"] as String
            require(
                displayName.isNotBlank() &&
                    displayName.length <= 256 &&
                    locality.length <= 256,
            )

            DiscoveryClub(clubId, displayName, locality)
        }
    }
}

// Stands in for the PostgREST API on the auth origin, table platform_events only
// (/rest/v1/platform_events): list and read back with `column=eq.value` filters, select, limit and
// offset, and PATCH of a draft's text and times. Row-level security is played by showing a user
// only the events of clubs they preside over.
package stubs

internal object RestStub {
    private val columns = listOf("id", "club_id", "title", "description", "starts_at", "ends_at", "status", "location")
    private val writable = setOf("title", "description", "starts_at", "ends_at", "location")

    private fun error(status: Int, code: String, message: String) =
        jsonReply(status, linkedMapOf("code" to code, "details" to null, "hint" to null, "message" to message))

    fun handle(s: StubState, r: Req): Reply {
        if (r.path != "/rest/v1/platform_events") return error(404, "PGRST205", "Could not find the table in the schema cache")
        val user = s.userFor(r.bearer) ?: return error(401, "PGRST301", "JWT could not be decoded")
        var select = columns
        var limit = Int.MAX_VALUE
        var offset = 0
        val filters = mutableMapOf<String, String>()
        for ((name, value) in r.params) {
            // Only eq. filters are accepted, whereas PostgREST also takes operators such as neq,
            // gt, lt and in, and applies each of several filters on one column.
            when (name) {
                "select" -> select = value.split(',').map(String::trim)
                // Rows always come by starts_at, then id, ascending: the only order the app asks for.
                "order" -> Unit
                "limit" -> limit = value.toIntOrNull() ?: return error(400, "PGRST102", "Invalid limit")
                "offset" -> offset = value.toIntOrNull() ?: return error(400, "PGRST102", "Invalid offset")
                in columns -> if (value.startsWith("eq.")) filters[name] = value.removePrefix("eq.")
                    else return error(400, "PGRST100", "Only eq filters are supported")
                else -> return error(400, "42703", "column platform_events.$name does not exist")
            }
        }
        if (select.any { it !in columns }) return error(400, "42703", "Unknown column in select")
        val rows = s.events
            .filter { s.presides(user, it.clubId) && filters.all { (name, value) -> it.column(name) == value } }
            .sortedWith(compareBy({ it.startsAt }, { it.id }))
        // GET replies carry no Content-Range header, which PostgREST sends with table reads.
        return when (r.method) {
            "GET" -> jsonReply(200, rows.drop(offset).take(limit).map { e -> select.associateWith { e.column(it) } })
            "PATCH" -> {
                val body = r.jsonBody()
                if (body == null || body.keys.any { it !in writable } || body.any { (k, v) -> v !is String && !(k == "location" && v == null) }) {
                    return error(400, "PGRST204", "Only title, description, starts_at, ends_at and location can be written")
                }
                if ((body["title"] as String?)?.isBlank() == true) return error(400, "23514", "title must not be blank")
                for (e in rows) {
                    body["title"]?.let { e.title = it as String }
                    body["description"]?.let { e.description = it as String }
                    body["starts_at"]?.let { e.startsAt = it as String }
                    body["ends_at"]?.let { e.endsAt = it as String }
                    if ("location" in body) e.location = body["location"] as String?
                }
                Reply(204)
            }
            else -> error(405, "PGRST117", "Unsupported HTTP method")
        }
    }
}

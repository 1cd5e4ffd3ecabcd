/*
 * Turns account JSON response bodies into checked values using a small strict recursive-descent
 * parser. decode parses the whole text as one object and refuses trailing content and credential
 * keys. It then checks a success or error shape chosen by the HTTP status, and turns any exception
 * into AccountFailure(UNAVAILABLE). objectValue and arrayValue follow the same
 * parse-then-require-end steps but let exceptions reach their caller. Numbers are kept as raw text
 * in NumberToken.
 */
package app.lorvezo.checkpoint01.account

object BootstrapResponseDecoder {
    fun decode(status: Int, text: String): BootstrapWireResponse = try {
        // Bodies longer than 32,768 characters fail before any parsing, which bounds the parser's
        // work.
        require(text.length <= 32_768)
        val parser = Parser(text)
        val root = parser.value() as? Map<*, *> ?: error("shape")
        parser.ws()
        // After the root value and trailing whitespace the cursor must sit at the end, so a body
        // like "{}x" fails here.
        require(parser.i == text.length)
        // A body carrying any of these three keys is refused whatever the status.
        require(listOf("access_token", "refresh_token", "session").none(root::containsKey))
        if (status == 200) {
            val actor = root["actor_id"] as? String ?: error("actor")
            val route = root["next_step"] as? String ?: error("route")
            // A 200 body must not also carry an error code.
            require(root.keys.none { it == "code" })
            // The actor must be a lowercase hyphenated UUID, and CLUB_DISCOVERY is the only route
            // accepted.
            require(actor.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) && route == "CLUB_DISCOVERY")
            BootstrapWireResponse(status, actor, route)
        } else {
            val error = root["code"] as? String ?: error("code")
            // Error bodies need these three fields with these JSON types, though only the code is
            // kept.
            require(
                root["retryable"] is Boolean &&
                    root["reference_id"] is String &&
                    root["message_key"] is String,
            )
            BootstrapWireResponse(status, errorCode = error)
        }
    } catch (_: Exception) {
        throw AccountFailure(AccountError.UNAVAILABLE)
    }

    internal fun objectValue(text: String, limit: Int): Map<*, *> {
        require(text.length <= limit)
        val parser = Parser(text)
        val root = parser.value() as? Map<*, *> ?: error("shape")
        parser.ws()
        require(parser.i == text.length)
        return root
    }

    internal fun arrayValue(text: String, limit: Int): List<*> {
        require(text.length <= limit)
        val parser = Parser(text)
        val root = parser.value() as? List<*> ?: error("array shape")
        parser.ws()
        require(parser.i == text.length)
        return root
    }

    /**
     * Holds a JSON number's text as written; nothing here converts it.
     */
    class NumberToken(val raw: String)

    private class Parser(val s: String) {
        /**
         * Shared cursor that every helper advances; callers read it to confirm the input was fully
         * consumed.
         */
        var i = 0
        fun value(depth: Int = 0): Any? {
            // Depth rises by one per nested object or array, so nesting deeper than 16 levels
            // fails.
            require(depth <= 16)
            ws(); require(i < s.length)
            return when (s[i]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> quoted()
                else -> number()
            }
        }
        fun ws() { while (i < s.length && s[i] in " \r\n\t") i++ }
        private fun eat(c: Char) { ws(); require(i < s.length && s[i] == c); i++ }
        private fun number(): Any? {
            val start = i
            // Scans up to the next delimiter, so literals and numbers share one path; tokens like
            // "tru" or "01" then fail the check below.
            while (i < s.length && s[i] !in ",]} \r\n\t") i++
            val t = s.substring(start, i)
            require(t in listOf("null", "true", "false") || t.matches(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")))
            if (t == "null") return null
            if (t == "true") return true
            if (t == "false") return false
            return NumberToken(t)
        }
        private fun obj(depth: Int): Map<String, Any?> {
            eat('{'); ws(); val out = linkedMapOf<String, Any?>()
            if (i < s.length && s[i] == '}') { i++; return out }
            while (true) {
                // A repeated key fails instead of overwriting the earlier value.
                val k = quoted(); require(!out.containsKey(k)); eat(':'); out[k] = value(depth + 1); ws()
                // After each member the next character must close the object or separate members;
                // a trailing comma makes quoted() fail on the missing key.
                require(i < s.length); val c = s[i++]; if (c == '}') return out; require(c == ',')
            }
        }
        private fun arr(depth: Int): List<Any?> {
            eat('['); ws(); val out = mutableListOf<Any?>()
            if (i < s.length && s[i] == ']') { i++; return out }
            while (true) { out.add(value(depth + 1)); ws(); require(i < s.length); val c = s[i++]; if (c == ']') return out; require(c == ',') }
        }
        fun quoted(): String {
            eat('"'); val b = StringBuilder()
            while (i < s.length) {
                val c = s[i++]
                if (c == '"') return b.toString()
                if (c == '\\') {
                    require(i < s.length)
                    when (val e = s[i++]) {
                        '"', '\\', '/' -> b.append(e)
                        'b' -> b.append('\b'); 'f' -> b.append('\u000C'); 'n' -> b.append('\n')
                        'r' -> b.append('\r'); 't' -> b.append('\t')
                        'u' -> { require(i + 4 <= s.length); b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> error("escape")
                    }
                } else { require(c.code >= 32); b.append(c) }
            }
            // Reaching the end of input without a closing quote fails.
            error("string")
        }
    }
}

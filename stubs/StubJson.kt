// Stands in for no remote service: the small JSON reader and writer shared by every stub file, so
// the stubs need only the JDK and the Kotlin stdlib.
package stubs

/**
 * Reads one JSON text. Objects become LinkedHashMap (key order kept), arrays List, integers Long,
 * other numbers Double. Anything malformed, a duplicate key or trailing text throws.
 */
internal class JsonReader(private val s: String) {
    private var i = 0

    fun parse(): Any? {
        val value = value()
        ws()
        require(i == s.length) { "trailing text at $i" }
        return value
    }

    private fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

    private fun eat(c: Char) { ws(); require(i < s.length && s[i] == c) { "expected $c at $i" }; i++ }

    private fun value(): Any? {
        ws()
        require(i < s.length) { "unexpected end" }
        return when (s[i]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            else -> literal()
        }
    }

    private fun obj(): Map<String, Any?> {
        eat('{')
        val out = LinkedHashMap<String, Any?>()
        ws()
        if (s.getOrNull(i) == '}') { i++; return out }
        while (true) {
            ws()
            val key = str()
            // A repeated key throws here, whereas RFC 8259 only recommends unique names and many
            // parsers keep the last value.
            require(key !in out) { "duplicate key $key" }
            eat(':')
            out[key] = value()
            ws()
            require(i < s.length)
            when (s[i++]) { '}' -> return out; ',' -> Unit; else -> error("expected , or } at $i") }
        }
    }

    private fun arr(): List<Any?> {
        eat('[')
        val out = ArrayList<Any?>()
        ws()
        if (s.getOrNull(i) == ']') { i++; return out }
        while (true) {
            out += value()
            ws()
            require(i < s.length)
            when (s[i++]) { ']' -> return out; ',' -> Unit; else -> error("expected , or ] at $i") }
        }
    }

    private fun str(): String {
        eat('"')
        val b = StringBuilder()
        while (i < s.length) {
            val c = s[i++]
            when {
                c == '"' -> return b.toString()
                c == '\\' -> when (val e = s[i++]) {
                    'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                    'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                    'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> b.append(e)
                }
                c.code < 32 -> error("control character in string")
                else -> b.append(c)
            }
        }
        error("unterminated string")
    }

    private fun literal(): Any? {
        val start = i
        while (i < s.length && s[i] !in ",]} \t\r\n") i++
        return when (val t = s.substring(start, i)) {
            "null" -> null
            "true" -> true
            "false" -> false
            else -> t.toLongOrNull() ?: t.toDouble()
        }
    }
}

/** Parses [text], or returns null when it is not a JSON object. */
@Suppress("UNCHECKED_CAST")
internal fun jsonObject(text: String): Map<String, Any?>? =
    runCatching { JsonReader(text).parse() as? Map<String, Any?> }.getOrNull()

/** Writes [value] compactly; maps keep their iteration order, so the same state gives the same bytes. */
internal fun json(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

private fun write(b: StringBuilder, value: Any?) {
    when (value) {
        null -> b.append("null")
        is String -> {
            b.append('"')
            for (c in value) when {
                c == '"' -> b.append("\\\"")
                c == '\\' -> b.append("\\\\")
                c == '\n' -> b.append("\\n")
                c.code < 32 -> b.append("\\u%04x".format(c.code))
                else -> b.append(c)
            }
            b.append('"')
        }
        is Boolean, is Int, is Long, is Double -> b.append(value)
        is Map<*, *> -> {
            b.append('{')
            value.entries.forEachIndexed { n, (k, v) ->
                if (n > 0) b.append(',')
                write(b, k.toString()); b.append(':'); write(b, v)
            }
            b.append('}')
        }
        is List<*> -> {
            b.append('[')
            value.forEachIndexed { n, v -> if (n > 0) b.append(','); write(b, v) }
            b.append(']')
        }
        else -> error("not JSON: ${value::class}")
    }
}

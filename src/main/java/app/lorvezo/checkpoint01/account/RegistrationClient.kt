package app.lorvezo.checkpoint01.account

import java.net.URLEncoder

/**
 * matches() tests the whole string, so no anchors are needed. Only lowercase hex is accepted.
 */
val UUID_PATTERN = Regex("""[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}""")

/** Encodes a string as a quoted JSON string literal. */
fun registrationJsonString(s: String): String = buildString {
    append('"')
    s.forEach { character ->
        append(
            when (character) {
                '"' -> "\\\""
                '\\' -> "\\\\"
                '\b' -> "\\b"
                '\n' -> "\\n"
                '\r' -> "\\r"
                '\t' -> "\\t"
                else -> if (character.code < 0x20) {
                    "\\u" + character.code.toString(16).padStart(4, '0')
                } else {
                    character.toString()
                }
            },
        )
    }
    append('"')
}

/**
 * Percent-encodes a query value: a '+' becomes %2B and a space %20, never '+'.
 */
fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

package app.lorvezo.checkpoint01.account

import java.security.MessageDigest
import kotlin.random.Random

/**
 * Returns 36 lowercase hex characters grouped 8-4-4-4-12.
 */
fun newLegalCommandId(): String {
    val bytes = Random.nextBytes(16)
    // Set the version 4 and variant bits of a random UUID
    bytes[6] = (bytes[6].toInt() and 0x0f or 0x40).toByte()
    bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
    // Padding keeps every byte two digits, e.g. 0x0a becomes "0a", giving 32 characters.
    val hex = bytes.joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
    return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20)
}

/**
 * SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, the form of document hashes and club
 * ETags.
 */
fun legalSha256(text: String): String = MessageDigest.getInstance("SHA-256")
    .digest(text.toByteArray(Charsets.UTF_8))
    .joinToString("") { it.toUByte().toString(16).padStart(2, '0') }

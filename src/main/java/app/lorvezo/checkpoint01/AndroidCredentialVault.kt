/*
 * Encrypts one string per slot with an AES-GCM key held in the Android keystore and keeps the
 * Base64 result in a preferences file for that slot. write creates the key on first use, read
 * requires the key to exist, and clear removes both the stored value and the key. Every call runs
 * under a lock shared by all instances. The alias is passed as associated data, so a ciphertext
 * moved into another slot fails authentication.
 */
package app.lorvezo.checkpoint01

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidCredentialVault(context: Context, private val slot: String) {
    private val prefs = context.applicationContext.getSharedPreferences("lorvezo_secure_$slot", Context.MODE_PRIVATE)
    private val alias = "lorvezo.cp04.$slot"
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun key(create: Boolean): SecretKey {
        val s = store()
        if (s.containsAlias(alias)) return s.getKey(alias, null) as SecretKey
        // Only write passes true. read therefore throws IllegalStateException when the key is
        // missing, instead of generating a key that could not decrypt the stored data.
        check(create)
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return g.generateKey()
    }

    // Stored value is the 12-byte IV followed by the GCM ciphertext and tag.
    fun read(): String? = synchronized(LOCK) {
        val stored = prefs.getString(KEY, null) ?: return null
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        // 29 is the 12-byte IV plus the 16-byte tag plus one byte. 131072 is twice write's
        // 65,536-byte plaintext limit.
        require(bytes.size in 29..131072)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(false),
            GCMParameterSpec(128, bytes.copyOfRange(0, 12))
        )
        cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
        cipher.doFinal(bytes.copyOfRange(12, bytes.size)).toString(Charsets.UTF_8)
    }

    fun write(value: String) = synchronized(LOCK) {
        require(value.toByteArray(Charsets.UTF_8).size <= 65_536)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
        // The cipher generates the IV because the key requires randomized encryption. The IV is
        // stored in front of the ciphertext so that read can recover it.
        val iv = cipher.iv
        check(iv.size == 12)
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        check(prefs.edit().putString(KEY, Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)).commit())
    }

    fun clear() = synchronized(LOCK) {
        check(prefs.edit().remove(KEY).commit())
        store().deleteEntry(alias)
    }

    companion object {
        private val LOCK = Any()
        private const val KEY = "ciphertext"
    }
}

/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric (the app's host here) does not have.
 * AES keys are made and held in this process's memory under their alias; the app's own cipher code
 * runs unchanged on top of them. Not a real keystore: nothing is hardware-backed or persisted.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    private val aesKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /** Registers this provider once per process, replacing one left by another class loader. */
    fun install() {
        val present = Security.getProvider(name)
        if (present === this) return
        if (present != null) Security.removeProvider(name)
        Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        /**
         * The stream is ignored here; the platform AndroidKeyStore throws IllegalArgumentException
         * when load gets a non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = aesKeys[alias]
        override fun engineContainsAlias(alias: String) = aesKeys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { aesKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(aesKeys.keys.toList())
        override fun engineSize() = aesKeys.size
        override fun engineIsKeyEntry(alias: String) = aesKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (aesKeys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec)
            val bytes = ByteArray(s.keySize / 8).also(random::nextBytes)
            // These keys are plain SecretKeySpec values, whose getEncoded returns the raw bytes,
            // and the spec's purposes, block modes and paddings are never enforced. Real
            // AndroidKeyStore keys return null from getEncoded and can be used only as their spec
            // allows.
            return SecretKeySpec(bytes, "AES").also { aesKeys[s.keystoreAlias] = it }
        }
    }
}

// Stand-in: the device's "AndroidKeyStore" keeps keys in its secure hardware, which the JVM does
// not have. This provider keeps the AES keys made through a KeyGenParameterSpec in memory, under
// their alias, so that EncryptedSharedPreferences encrypts for real. ShadowSoLoader installs it
// at each start, before MainApplication opens the secure store.
package com.dorvatro.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "AES keys held in memory") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("keys are made here")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("no certificates here")
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Gives null for every alias, whereas Android's keystore reports the creation date of each
     * entry.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
  }

  class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec names the key")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec names the key")

    // Made by the JVM's own AES generator, then kept under the spec's alias.
    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialised" }
      // Only the spec's key size and alias are used. Purposes, block modes, padding and
      // authentication rules are ignored, and the key is a plain JVM key whose encoded bytes can
      // be read. Android's keystore enforces the spec, and its keys give null from getEncoded.
      return KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey().also { keys[spec.keystoreAlias] = it }
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Key>()

    /** Puts this sandbox's provider in place of any earlier one. */
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}

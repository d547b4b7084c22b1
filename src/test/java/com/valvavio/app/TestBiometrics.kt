package com.valvavio.app

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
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
import java.util.concurrent.Executor
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** An in-memory "AndroidKeyStore", which Robolectric lacks: AES keys generated under the spec's alias. */
class TestKeyStore : Provider("AndroidKeyStore", 1.0, "Keys held in memory for tests") {
    /**
     * JCA creates the services from these class names by reflection, so Store and Generator must
     * be nested classes with public no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * A single map shared by every provider instance, store and generator; it keeps its keys
         * until install clears it.
         */
        val keys = HashMap<String, SecretKey>()
        fun install() {
            keys.clear()
            // addProvider does nothing when a provider of the same name is already installed, so
            // the old one is removed first.
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(TestKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Nothing is persisted, so loading just accepts any stream, including null.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        /**
         * Only secret keys are kept, so every certificate and date query gives null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Any key that is not a SecretKey fails this cast with ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Only a KeyGenParameterSpec is accepted, and only its alias is used: the key size it asks
         * for is ignored.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(size: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Always 32 random bytes, which is a 256-bit AES key. Generating again under the same
         * alias replaces the earlier key.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}

/**
 * Robolectric's own prompt shadow answers without the crypto object; this one keeps it, so a
 * recognised finger hands back the cipher the app asked to authorise, as a device does.
 */
@Implements(BiometricPrompt::class)
class TestBiometricPrompt {
    companion object {
        /**
         * Null until a prompt is shown; a test calls it to act as a recognised finger.
         */
        var recognise: (() -> Unit)? = null
    }

    /**
     * The cancellation signal is ignored, and nothing reaches the callback until recognise is
     * called.
     */
    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        // The field is cleared before answering, so calling recognise through it succeeds at most
        // once per prompt. The result is built by reflection because its constructor is not part
        // of the public SDK. It carries the same CryptoObject and is delivered on the app's
        // executor.
        recognise = {
            recognise = null
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            )
            executor.execute { callback.onAuthenticationSucceeded(result) }
        }
    }
}

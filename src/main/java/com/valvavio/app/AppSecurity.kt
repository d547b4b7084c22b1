/*
 * Stores an email and mail password encrypted in private shared preferences, under either or both
 * of two independent schemes. One scheme uses an AES-GCM key derived from an application password
 * with PBKDF2 and a random salt. The other uses an Android Keystore AES key that works only after
 * a strong biometric prompt. Each scheme keeps its own ciphertext and IV entries, while the shared
 * "account" entry holds the email unencrypted. The password calls return or throw directly, but
 * the biometric calls report through callbacks, and saveBiometric must create the key before
 * unlockBiometric can find it.
 */
package com.valvavio.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.security.KeyStore
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.json.JSONObject

object AppSecurity {
    private const val PREFS = "valvavio_app_security"
    private const val ALIAS = "valvavio_biometric_v2"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The AndroidKeyStore provider must be loaded with a null parameter before any entry can be
     * read or deleted.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * NO_WRAP keeps each value on one line, and decode uses the same flag so stored strings
     * round-trip.
     */
    private fun encode(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun decode(v: String): ByteArray = Base64.decode(v, Base64.NO_WRAP)
    private fun random(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

    // Unwraps context wrappers until a FragmentActivity is found.
    fun activity(context: Context): FragmentActivity? {
        var value = context
        while (value is ContextWrapper) {
            if (value is FragmentActivity) return value
            value = value.baseContext
        }
        // Reached only when the chain ends at a non-wrapper context, so no activity was found.
        return null
    }

    /**
     * These checks test only whether the entries exist, not whether they can still be decrypted.
     */
    fun passwordEnabled(c: Context) = prefs(c).contains("password_data")
    fun biometricEnabled(c: Context) = prefs(c).contains("biometric_data")
    fun configured(c: Context) = passwordEnabled(c) || biometricEnabled(c)
    fun biometricAvailable(c: Context) = BiometricManager.from(c).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    ) == BiometricManager.BIOMETRIC_SUCCESS
    fun savedEmail(c: Context) = prefs(c).getString("account", "").orEmpty()

    /**
     * JSONObject escapes quotes and backslashes, so any email or password text survives the round
     * trip.
     */
    private fun payload(email: String, password: String): ByteArray =
        JSONObject().put("email", email).put("password", password).toString().toByteArray(Charsets.UTF_8)

    // Parses the decrypted credentials and wipes the plaintext afterwards.
    private fun credentials(bytes: ByteArray): Pair<String, String> = try {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        json.getString("email") to json.getString("password")
    } finally {
        // Runs even when parsing throws, but the returned Strings still hold the credentials.
        bytes.fill(0)
    }

    // Derives an AES key from the application password with PBKDF2.
    private fun passwordKey(password: String, salt: ByteArray): SecretKey {
        val chars = password.toCharArray()
        val spec = PBEKeySpec(chars, salt, 600_000, 256)
        return try {
            // With 600,000 PBKDF2-HMAC-SHA256 iterations and a 256-bit length, the result is a
            // 32-byte key for AES-256.
            val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            try {
                SecretKeySpec(encoded, "AES")
            } finally {
                // SecretKeySpec keeps its own copy of the key bytes, so the derived array can be
                // zeroed here.
                encoded.fill(0)
            }
        } finally {
            chars.fill('\u0000')
            spec.clearPassword()
        }
    }

    fun savePassword(c: Context, appPassword: String, email: String, mailPassword: String) {
        // Throws IllegalArgumentException outside 8 to 128 characters, so a 7-character password
        // is rejected before anything is stored.
        require(appPassword.length in 8..128)
        val salt = random(32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so the provider generates one, and it is read back from cipher.iv for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(appPassword, salt))
        val plain = payload(email, mailPassword)
        try {
            val encrypted = cipher.doFinal(plain)
            // commit writes synchronously and returns false on failure, and check then throws
            // IllegalStateException.
            val saved = prefs(c).edit()
                .putString("account", email)
                .putString("password_salt", encode(salt))
                .putString("password_iv", encode(cipher.iv))
                .putString("password_data", encode(encrypted))
                .commit()
            check(saved)
        } finally {
            plain.fill(0)
        }
    }

    fun unlockPassword(c: Context, password: String): Pair<String, String> {
        val p = prefs(c)
        // Each missing entry throws IllegalStateException. A wrong password yields a different
        // key, so the GCM tag check in doFinal throws instead of returning garbage.
        val salt = decode(p.getString("password_salt", null) ?: error("Missing salt"))
        val iv = decode(p.getString("password_iv", null) ?: error("Missing IV"))
        val encrypted = decode(p.getString("password_data", null) ?: error("Missing credentials"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match what encryption produced.
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(password, salt), GCMParameterSpec(128, iv))
        return credentials(cipher.doFinal(encrypted))
    }

    fun removePassword(c: Context) {
        // Leaves the account email and any biometric entries in place.
        check(prefs(c).edit().remove("password_salt").remove("password_iv").remove("password_data").commit())
    }

    fun removeBiometric(c: Context) {
        store().deleteEntry(ALIAS)
        check(prefs(c).edit().remove("biometric_data").remove("biometric_iv").commit())
    }

    fun clear(c: Context) {
        store().deleteEntry(ALIAS)
        // Removes every entry in this preferences file, including the account email.
        check(prefs(c).edit().clear().commit())
    }

    // Returns the keystore key, generating an authentication-bound one when allowed.
    private fun biometricKey(create: Boolean): SecretKey {
        val keyStore = store()
        (keyStore.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        // During unlock create is false, so a missing key throws here, and unlockBiometric turns
        // that into its fallback message.
        check(create)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 with strong biometrics means every single use of the key needs its
            // own authentication.
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        // Enrolling a new biometric permanently invalidates the key, so the next cipher init
        // throws and biometric unlock falls back.
        generator.init(builder.setInvalidatedByBiometricEnrollment(true).build())
        return generator.generateKey()
    }

    private fun prompt(
        activity: FragmentActivity,
        title: String,
        cipher: Cipher,
        success: (Cipher) -> Unit,
        failure: (String) -> Unit
    ) {
        // Callbacks run on the main thread. Only errors such as cancel or lockout reach failure,
        // because a single rejected attempt keeps the prompt open.
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        // Any exception here, including one thrown by the success callback itself,
                        // is reported as one generic failure message.
                        val validated = result.cryptoObject?.cipher ?: error("Missing cipher")
                        success(validated)
                    } catch (_: Exception) {
                        failure("Secure access failed.")
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    failure(errString.toString())
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Private access to VALVAVIO")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Cancel")
            .build()
        // The keystore unlocks this exact cipher only after successful authentication, and the
        // authorized cipher is then handed back in the result.
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }

    fun saveBiometric(activity: FragmentActivity, email: String, password: String, success: () -> Unit, failure: (String) -> Unit) {
        try {
            // Deleting the old key and data first forces a fresh key, so a cancelled prompt leaves
            // biometric unlock disabled.
            removeBiometric(activity)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Init works before authentication, but doFinal on this auth-bound key succeeds only
            // on the cipher returned by the prompt.
            cipher.init(Cipher.ENCRYPT_MODE, biometricKey(true))
            prompt(activity, "Enable biometric lock", cipher, { authorized ->
                val plain = payload(email, password)
                try {
                    val encrypted = authorized.doFinal(plain)
                    val saved = prefs(activity).edit()
                        .putString("account", email)
                        .putString("biometric_data", encode(encrypted))
                        .putString("biometric_iv", encode(authorized.iv))
                        .commit()
                    check(saved)
                    success()
                } finally {
                    plain.fill(0)
                }
            }, failure)
        } catch (_: Exception) {
            // Catches only setup failures that happen before the prompt, because later outcomes
            // arrive through the callbacks.
            failure("Biometric setup is unavailable.")
        }
    }

    fun unlockBiometric(activity: FragmentActivity, success: (Pair<String, String>) -> Unit, failure: (String) -> Unit) {
        try {
            val p = prefs(activity)
            val iv = decode(p.getString("biometric_iv", null) ?: error("Missing IV"))
            val encrypted = decode(p.getString("biometric_data", null) ?: error("Missing credentials"))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Missing entries, a missing key or an invalidated key all throw here and lead to the
            // password fallback message.
            cipher.init(Cipher.DECRYPT_MODE, biometricKey(false), GCMParameterSpec(128, iv))
            prompt(activity, "Unlock VALVAVIO", cipher, { authorized ->
                success(credentials(authorized.doFinal(encrypted)))
            }, failure)
        } catch (_: Exception) {
            failure("Use your application or account password.")
        }
    }
}

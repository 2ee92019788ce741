/*
 * Holds one AES key from the Android key store in secretKey and uses it for AES-GCM encryption of
 * strings. init must run first: until it has set the key, encryptData returns "" and decryptData
 * returns null. The cipher produces the IV during encryption, and it is stored in front of the
 * ciphertext so decryptData can read it back from the same string.
 */
package com.veldevan.aftermarket.utils.keystore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import timber.log.Timber
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts user data kept in the preferences (BankID order, SSN, password) with an AES key held by
 * the Android key store. Encrypted text is Base64 of the 12-byte IV followed by the ciphertext.
 */
object KeyStoreManager {

    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "com.veldevan.aftermarket.USER_DATA_KEY"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12

    private var secretKey: SecretKey? = null

    @JvmStatic
    fun init(context: Context) {
        try {
            val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
            // An existing entry under the alias is reused, so strings encrypted in earlier runs
            // stay readable. A new key is generated only when none exists.
            secretKey = (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
                    ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE).run {
                        init(KeyGenParameterSpec.Builder(KEY_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build())
                        generateKey()
                    }
        } catch (e: Exception) {
            // On failure secretKey keeps its old value, which is null on the first call.
            Timber.e("Key store not available: $e")
        }
    }

    /**
     * Gives "" when there is nothing to encrypt or no key.
     */
    @JvmStatic
    fun encryptData(data: String?): String {
        val key = secretKey ?: return ""
        if (data == null) return ""
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // The cipher is given no IV, so it creates one, read back through cipher.iv. Example:
            // "hello" (5 bytes) gives 12 IV bytes, 5 ciphertext bytes and a 16-byte GCM tag, which
            // is 33 bytes or 44 Base64 characters.
            Base64.encodeToString(cipher.iv + cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) {
            Timber.e("Encryption failed: $e")
            ""
        }
    }

    @JvmStatic
    fun decryptData(data: String?): String? {
        val key = secretKey ?: return null
        if (data.isNullOrEmpty()) return null
        return try {
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The first 12 bytes are taken as the IV, and 128 is the tag length in bits. Altered
            // text, a different key, or input shorter than the IV makes this throw, and the result
            // is null.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_LENGTH))
            String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: Exception) {
            Timber.e("Decryption failed: $e")
            null
        }
    }
}

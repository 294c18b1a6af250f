package app.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

// Keeps the database password for the fingerprint unlock: an AES key held in the Android key
// store encrypts it, and the stored text is the Base64 IV and ciphertext joined by ':'. Where the
// key store cannot be had, nothing is available: encrypt and decrypt give null.
class Cipher2 {
    companion object {
        private const val KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "db-password"
        private const val TRANSFORMATION = "AES/CBC/PKCS7Padding"
    }

    private var keyStore: KeyStore? = null

    private fun loadKeyStore(): KeyStore {
        var ks = keyStore
        if (ks == null) {
            ks = KeyStore.getInstance(KEY_STORE)
            ks.load(null)
            keyStore = ks
        }
        return ks!!
    }

    // The stored key, or a new one when create is set and there is none
    private fun getKey(create: Boolean): SecretKey? {
        val ks = loadKeyStore()
        val key = ks.getKey(KEY_ALIAS, null)
        if (key != null || !create) {
            return key as SecretKey?
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
        )
        return generator.generateKey()
    }

    // Whether a cipher for mode (Cipher.ENCRYPT_MODE or DECRYPT_MODE) can be had: decrypting needs
    // a key made by an earlier encrypt
    fun isAvailable(mode: Int): Boolean {
        return try {
            getKey(mode == Cipher.ENCRYPT_MODE) != null && createCipher() != null
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: IOException) {
            false
        }
    }

    // A cipher on the stored key, for a fingerprint prompt's crypto object; decrypt sets it up for
    // the stored text. Null without a key.
    fun createCipher(): Cipher? {
        return try {
            val key = getKey(false) ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IOException) {
            null
        }
    }

    // Drops the key, so the next encrypt makes a new one and older stored text no longer opens
    fun clear() {
        try {
            val ks = loadKeyStore()
            if (ks.containsAlias(KEY_ALIAS)) {
                ks.deleteEntry(KEY_ALIAS)
            }
        } catch (e: GeneralSecurityException) {
        } catch (e: IOException) {
        }
    }

    fun encrypt(text: String): String? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getKey(true))
            val data = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP)
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IOException) {
            null
        }
    }

    // The text encrypt gave, decrypted with cipher; null for empty or foreign text or a lost key
    fun decrypt(text: String?, cipher: Cipher?): String? {
        if (text == null || cipher == null) {
            return null
        }
        val parts = text.split(":")
        if (parts.size != 2) {
            return null
        }
        return try {
            val key = getKey(false) ?: return null
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(Base64.decode(parts[0], Base64.NO_WRAP)))
            String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/*
 * Every encrypt and decrypt fetches its key through key(). That method looks the alias up and,
 * only when it finds nothing, generates an AES key there for GCM without padding. Encrypt returns
 * the IV the cipher chose, and decrypt must be given that same IV back. Both strings are Base64
 * without line breaks.
 */
package utils

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES-GCM with a key kept in the Android Keystore under each alias, made on first use. */
object KeyStoreCipher {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    private fun key(alias: String): SecretKey {
        // The Android Keystore must be loaded before it can be queried; load(null) reads no
        // stream.
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        (keyStore.getKey(alias, null) as SecretKey?)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /** Returns the Base64 ciphertext and the Base64 IV. */
    fun encrypt(
        alias: String,
        value: String,
    ): Pair<String, String> {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh one on each call, and it is read back from
        // cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, key(alias))
        val encryptedData = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Pair(Base64.encodeToString(encryptedData, Base64.NO_WRAP), Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
    }

    fun decrypt(
        alias: String,
        encryptedData: String,
        iv: String,
    ): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A 128-bit tag is expected. A wrong IV, a wrong key or an altered ciphertext makes
        // doFinal throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(alias), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(encryptedData, Base64.NO_WRAP)), Charsets.UTF_8)
    }
}

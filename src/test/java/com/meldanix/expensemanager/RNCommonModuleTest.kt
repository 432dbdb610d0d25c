/*
 * Exercises RNCommonModule as React Native would obtain it, through AppPackage. Encryption must
 * round-trip and must fail when given another IV. The user-id store must save an id, skip an
 * identical id, replace a different one, read it back and remove it.
 */
package com.meldanix.expensemanager

import auth.AuthStorage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.meldanix.expensemanager.rnmodules.RNCommonModule
import modules.AppPackage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RNCommonModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module =
        AppPackage().createNativeModules(ReactApplicationContext(app)).single { it.name == "RNCommonModule" } as RNCommonModule

    /**
     * Takes the first argument of the resolved promise, the map that holds encryptedData and iv.
     */
    private fun encrypt(value: String) = settle { module.encryptKey("db_key", value, it) }.second[0] as ReadableMap

    @Test
    fun encryptsAndDecryptsKeys() {
        val encrypted = encrypt("secret")
        val encryptedData = encrypted.getString("encryptedData")!!
        assertEquals(Pair("resolve", listOf("secret")), settle { module.decryptKey("db_key", encryptedData, encrypted.getString("iv")!!, it) })
        // A second encryption gets a fresh IV. Decrypting the first ciphertext with that IV fails
        // the GCM tag check, and the module must reject with code DECRYPTION_ERROR.
        val otherIv = encrypt("secret").getString("iv")!!
        val (method, args) = settle { module.decryptKey("db_key", encryptedData, otherIv, it) }
        assertEquals(Pair("reject", "DECRYPTION_ERROR"), Pair(method, args[0]))
    }

    @Test
    fun savesReadsAndRemovesUserId() {
        val saved = Pair("resolve", listOf("User data saved successfully"))
        assertEquals(saved, settle { module.saveUserAuth("u1", it) })
        val stored = AuthStorage.read(app)
        // Saving the same id again must leave storage untouched, IV included, even though a new
        // encryption would give a different IV.
        assertEquals(Pair("resolve", listOf("User data already exists")), settle { module.saveUserAuth("u1", it) })
        assertEquals(stored, AuthStorage.read(app))
        assertEquals(saved, settle { module.saveUserAuth("u2", it) })
        assertEquals(Pair("resolve", listOf("u2")), settle { module.getUserAuth(it) })
        assertEquals("resolve", settle { module.removeUserAuth(it) }.first)
        assertEquals(Pair("reject", listOf("ERROR", "Stored auth information not exists")), settle { module.getUserAuth(it) })
    }
}

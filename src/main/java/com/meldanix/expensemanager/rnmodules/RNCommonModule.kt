/*
 * Exposes native helpers to the React Native JS side: string encryption and decryption through
 * KeyStoreCipher, storage of one encrypted auth id through AuthStorage, and scheduling of a
 * periodic BackupWorker through WorkManager. Every method except initBackup answers through a
 * Promise, resolving with a map or a string and rejecting with an error code and message. The
 * three auth methods run on GlobalScope coroutines and share one fixed key alias, so getUserAuth
 * can only decrypt what saveUserAuth encrypted under that alias.
 */
package com.meldanix.expensemanager.rnmodules

import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import auth.AuthStorage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.meldanix.expensemanager.worker.BackupWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import utils.KeyStoreCipher
import utils.TimeUtils

class RNCommonModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * JS looks this module up on NativeModules by this exact string, so it must match the name
     * used on the JS side.
     */
    override fun getName(): String = "RNCommonModule"

    @ReactMethod
    fun encryptKey(
        alias: String,
        value: String,
        promise: Promise,
    ) {
        try {
            // The cipher hands back the ciphertext and its IV as a pair of strings; both go back
            // to JS because decryptKey needs that same IV together with the same alias.
            val (encryptedData, iv) = KeyStoreCipher.encrypt(alias, value)
            val result = Arguments.createMap()
            result.putString("encryptedData", encryptedData)
            result.putString("iv", iv)
            promise.resolve(result)
        } catch (e: Exception) {
            // Any exception from the cipher becomes a rejection with code ENCRYPTION_ERROR and the
            // exception attached, so JS still sees its message.
            promise.reject("ENCRYPTION_ERROR", e)
        }
    }

    @ReactMethod
    fun decryptKey(
        alias: String,
        encryptedData: String,
        iv: String,
        promise: Promise,
    ) {
        try {
            // The alias, ciphertext and IV should be the ones from an earlier encryptKey call; any
            // exception thrown here becomes a DECRYPTION_ERROR rejection.
            val decryptedData = KeyStoreCipher.decrypt(alias, encryptedData, iv)
            promise.resolve(decryptedData)
        } catch (e: Exception) {
            promise.reject("DECRYPTION_ERROR", e)
        }
    }

    @ReactMethod
    fun saveUserAuth(
        authId: String,
        promise: Promise,
    ) {
        // The work runs on a coroutine and the promise is settled inside it, so this call returns
        // to the bridge before storage is read or written.
        GlobalScope.launch {
            try {
                val (encryptedData, iv) = AuthStorage.read(reactApplicationContext)
                // If either stored part is null, the comparison is skipped and authId is simply
                // written.
                if (encryptedData != null && iv != null) {
                    val savedKey =
                        KeyStoreCipher.decrypt(
                            "auth_user_key_store_alias",
                            encryptedData,
                            iv,
                        )
                    // On a duplicate save the stored id already equals authId, so nothing is
                    // rewritten and the promise resolves early.
                    if (savedKey == authId) {
                        promise.resolve("User data already exists")
                        return@launch
                    }
                }

                // A fresh encryption under the fixed alias produces a new ciphertext and IV, and
                // both stored parts are replaced together.
                val (newEncryptedData, newIv) =
                    KeyStoreCipher.encrypt("auth_user_key_store_alias", authId)
                AuthStorage.write(reactApplicationContext, newEncryptedData, newIv)

                promise.resolve("User data saved successfully")
            } catch (e: Exception) {
                // Only the message text is passed to JS here, not the exception object.
                promise.reject("ERROR", "Failed to save user data: ${e.message}")
            }
        }
    }

    @ReactMethod
    fun removeUserAuth(promise: Promise) {
        GlobalScope.launch {
            try {
                AuthStorage.delete(reactApplicationContext)
                promise.resolve("User data removed successfully")
            } catch (e: Exception) {
                promise.reject("ERROR", "Failed to remove user data: ${e.message}")
            }
        }
    }

    @ReactMethod
    fun getUserAuth(promise: Promise) {
        GlobalScope.launch {
            try {
                val (encryptedData, iv) = AuthStorage.read(reactApplicationContext)
                // Both parts must be present; if either is null the method skips decryption and
                // falls through to the rejection below.
                if (encryptedData != null && iv != null) {
                    val decryptedData =
                        KeyStoreCipher.decrypt(
                            "auth_user_key_store_alias",
                            encryptedData,
                            iv,
                        )
                    promise.resolve(decryptedData)
                    return@launch
                }
                promise.reject("ERROR", "Stored auth information not exists")
            } catch (e: Exception) {
                promise.reject("ERROR", "Failed to remove user data: ${e.message}")
            }
        }
    }

    @ReactMethod
    fun initBackup(frequency: String) {
        Log.d("FeatureAutoSync", "RNCommonModule $frequency initBackup() - ReactMethod")
        val workManager = WorkManager.getInstance(reactApplicationContext)
        val durationTomorrow =
            TimeUtils.millisUntil(desiredHours = 11)
        val durationToday =
            TimeUtils.millisUntil(desiredHours = 11, desiredMinutes = 0)
        // Converts milliseconds to hours as a Double, for example 90,000,000 ms gives 25.0.
        val durationTomorrowInHour = durationTomorrow / (1000.0 * 60 * 60)

        val initialDelay =
            when {
                // A value above 24 hours selects durationToday, otherwise durationTomorrow is
                // kept; with the 25.0 from the example above, durationToday is used.
                durationTomorrowInHour > 24 -> durationToday
                else -> durationTomorrow
            }

        Log.d("FeatureAutoSync", "RNCommonModule durationTomorrow $durationTomorrow")
        Log.d("FeatureAutoSync", "RNCommonModule durationToday $durationToday")
        Log.d("FeatureAutoSync", "RNCommonModule durationTomorrowInHour $durationTomorrowInHour")
        Log.d("FeatureAutoSync", "RNCommonModule initialDelay $initialDelay")

        // Repeat interval in days; any string other than daily, weekly or monthly maps to 0, which
        // switches backups off.
        val autoBackupRepeatInterval =
            when (frequency) {
                "daily" -> 1L
                "weekly" -> 7L
                "monthly" -> 30L
                else -> 0L
            }
        if (autoBackupRepeatInterval == 0L) {
            // Cancels by tag, and this tag matches the one added to the request below.
            workManager.cancelAllWorkByTag("work_manager_tag_em_auto_backup")
            Log.d("FeatureAutoSync", "RNCommonModule $frequency initBackup() - Cancelled AutoBackup")
        } else {
            // The request runs BackupWorker once per interval in days, starting after the computed
            // delay, and only while a network connection is available.
            val periodicWorkRequest =
                PeriodicWorkRequestBuilder<BackupWorker>(
                    repeatInterval = autoBackupRepeatInterval,
                    repeatIntervalTimeUnit = TimeUnit.DAYS,
                ).setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .addTag("work_manager_tag_em_auto_backup")
                    .setConstraints(Constraints(NetworkType.CONNECTED))
                    .build()
            // The unique name equals the tag; CANCEL_AND_REENQUEUE replaces any backup already
            // queued under it, so calling this again with another frequency reschedules the work
            // instead of adding a second one.
            workManager.enqueueUniquePeriodicWork(
                "work_manager_tag_em_auto_backup",
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                periodicWorkRequest,
            )
            // Dividing by 60000 gives whole minutes, so an initialDelay of 3,600,000 ms is logged
            // as 60.
            Log.d(
                "FeatureAutoSync",
                "RNCommonModule $frequency initBackup() - Scheduled from now ${initialDelay / 60000} minutes",
            )
        }
    }
}

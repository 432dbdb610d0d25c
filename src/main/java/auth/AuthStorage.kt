/*
 * Both values are written in one edit and removed in one edit, so they are stored and cleared
 * together. Each call looks the file up again from the context it is given.
 */
package auth

import android.content.Context

/** Keeps the encrypted id of the signed-in user and its IV in the app's private preferences. */
object AuthStorage {
    private const val PREFERENCES = "auth_storage"
    private const val ENCRYPTED_DATA = "encryptedData"
    private const val IV = "iv"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun read(context: Context): Pair<String?, String?> {
        val preferences = preferences(context)
        // Either half is null when it was never written or has been deleted.
        return Pair(preferences.getString(ENCRYPTED_DATA, null), preferences.getString(IV, null))
    }

    fun write(
        context: Context,
        encryptedData: String,
        iv: String,
    ) {
        preferences(context).edit().putString(ENCRYPTED_DATA, encryptedData).putString(IV, iv).apply()
    }

    fun delete(context: Context) {
        preferences(context).edit().remove(ENCRYPTED_DATA).remove(IV).apply()
    }
}

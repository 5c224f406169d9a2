/*
 * Persists a single backup key string in an encrypted preferences file, reading and writing it
 * through one nullable property.
 */
package co.il.fensazo.waviewer

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores the 64-hex backup key in EncryptedSharedPreferences (keys AES-256-SIV
 * encrypted, values AES-256-GCM, under a MasterKey).
 */
class SecureKeyStore(context: Context) {

    /**
     * Lazy, so the master key is built and the encrypted file opened only on first use of
     * backupKey, not at construction.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "waviewer_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    var backupKey: String?
        get() = prefs.getString(KEY, null)
        set(value) {
            prefs.edit().apply {
                // Null or blank input clears the stored key; otherwise surrounding whitespace is
                // trimmed, so " abc " is stored as "abc".
                if (value.isNullOrBlank()) remove(KEY) else putString(KEY, value.trim())
            }.apply()
        }

    companion object {
        private const val KEY = "backup_key_64hex"
    }
}

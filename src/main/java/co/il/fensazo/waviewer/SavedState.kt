package co.il.fensazo.waviewer

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Remembered picks (the saved msgstore/WA db URIs and names + the optional media-tree grant)
 * in EncryptedSharedPreferences.
 */
class SavedState(context: Context) {

    // lazy: creating EncryptedSharedPreferences touches the Android Keystore, so it is
    // deferred until a setting is actually used.
    private val prefs: SharedPreferences by lazy {
        // The master key lives in the Android Keystore. Pref names are encrypted with AES256_SIV
        // and values with AES256_GCM.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "waviewer_saved",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Setting null removes the key, so the getter returns null instead of a stale value. The same
     * rule applies to every string setting below.
     */
    var msgstoreUri: String?
        get() = prefs.getString("msgstore_uri", null)
        set(v) { prefs.edit().apply { if (v == null) remove("msgstore_uri") else putString("msgstore_uri", v) }.apply() }

    var waUri: String?
        get() = prefs.getString("wa_uri", null)
        set(v) { prefs.edit().apply { if (v == null) remove("wa_uri") else putString("wa_uri", v) }.apply() }

    var msgstoreName: String?
        get() = prefs.getString("msgstore_name", null)
        set(v) { prefs.edit().apply { if (v == null) remove("msgstore_name") else putString("msgstore_name", v) }.apply() }

    /** Tree grant of the media folder. */
    var mediaTreeUri: String?
        get() = prefs.getString("media_tree_uri", null)
        set(v) { prefs.edit().apply { if (v == null) remove("media_tree_uri") else putString("media_tree_uri", v) }.apply() }

    var waName: String?
        get() = prefs.getString("wa_name", null)
        set(v) { prefs.edit().apply { if (v == null) remove("wa_name") else putString("wa_name", v) }.apply() }

    /** Opt-in flag to forget the saved files on exit. */
    var forgetOnExit: Boolean
        get() = prefs.getBoolean("forget_on_exit", false)
        set(v) { prefs.edit().putBoolean("forget_on_exit", v).apply() }

    /**
     * This clears every saved URI and name but keeps forgetOnExit. apply() writes asynchronously.
     */
    fun clearFiles() {
        prefs.edit()
            .remove("msgstore_uri").remove("wa_uri")
            .remove("msgstore_name").remove("wa_name")
            .remove("media_tree_uri")
            .apply()
    }
}

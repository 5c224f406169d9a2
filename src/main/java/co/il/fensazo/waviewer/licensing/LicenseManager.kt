/*
 * Activates a license against a remote endpoint and keeps the result in encrypted preferences.
 * activate posts the key, device id and app version, then checks the reply's ok flag and token. It
 * verifies the token with JwtVerifier and matches its device_id to this device before storing the
 * token, key and device id. isActivated reloads that record and re-verifies the token offline on
 * every call. deactivateLocally erases only the local record.
 */
package co.il.fensazo.waviewer.licensing

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import co.il.fensazo.waviewer.APP_VERSION
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class LicenseManager(private val context: Context) {

    /**
     * RSA public key that every token is verified against, both in activate and in isActivated.
     */
    private val publicKeyPem = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA155b4bHrrDqwxff+69U4\n3SibqVMICp00L6h/Mf6sYE77OlBVYaV4D2nZvUiKHZ7Nju6vpOSMWTwTk/yuJ3g3\ns1arXcphjg4NMaRczRr4e7BxAKULEJFDptRaoEaX4mVvYNnNpcErNHNWiWOTn5O6\nxw/qEqj4x5de+2hXqHPWVObWa+77tbRVNVyKG7sk1VNRvkngfwSKl295U8tdmgH3\nZo6x5PTGopnc2pzhGuRZKG0LNKZnTJ4MZHZvxHNUSB1AxDAKKVfcwbSVFDtK/ySW\nyn7XRSDUp7XorAIjMOLB72yzkDl3NzzcQaTXVNOfOVaKDNkeVG145OFJ5bXlDKmD\nAQIDAQAB\n-----END PUBLIC KEY-----"
    /**
     * A JVM system property can replace the base URL; otherwise the built-in host is used, and
     * activateUrl is derived from whichever value wins.
     */
    private val baseUrl = System.getProperty("waviewer.license.url") ?: "https://license.vendor.example"
    private val activateUrl = "$baseUrl/activate"
    val purchaseUrl = "https://vendor.example"

    sealed interface Result {
        data object Success : Result
        data class Failure(val reason: String) : Result
    }

    /**
     * Created on first access; store, load and deactivateLocally all share this one encrypted
     * file.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context, "waviewer_license", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Call from background thread or coroutine. */
    fun activate(licenseKey: String): Result {
        // Read once so that the request body and the later claim check compare the same value.
        val did = deviceId()
        return try {
            val body = JSONObject()
                .put("key", licenseKey.trim())
                .put("device_id", did)
                .put("app_version", APP_VERSION)
                .toString()

            val responseText = postJson(activateUrl, body)
            val json = JSONObject(responseText)

            // A missing or false ok flag counts as failure, and the server's error code is turned
            // into a user message.
            if (!json.optBoolean("ok")) {
                return Result.Failure(mapError(json.optString("error")))
            }

            val token = json.optString("token")
            if (token.isBlank()) return Result.Failure("שרת לא החזיר אסימון")

            val claims = JwtVerifier.verify(token, publicKeyPem)
            // A validly signed token that names another device id is refused before anything is
            // stored.
            if (claims.optString("device_id") != did) {
                return Result.Failure("האסימון לא תואם למכשיר זה")
            }

            store(StoredLicense(token = token, key = licenseKey.trim(), deviceId = did))
            Result.Success
        } catch (e: JwtVerifier.InvalidToken) {
            Result.Failure("אסימון לא תקין (${e.message})")
        } catch (e: Exception) {
            Result.Failure("שגיאת רשת: ${e.message}")
        }
    }

    fun isActivated(): Boolean {
        val stored = load() ?: return false
        return try {
            val claims = JwtVerifier.verify(stored.token, publicKeyPem)
            // Unlike activate, this also requires product to equal waviewer, so a token without
            // that claim never counts as activated.
            claims.optString("device_id") == deviceId() &&
                claims.optString("product") == "waviewer"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Removes every stored entry; nothing is sent to the server.
     */
    fun deactivateLocally() = prefs.edit().clear().apply()

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun deviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    private fun store(l: StoredLicense) {
        prefs.edit()
            .putString("token", l.token)
            .putString("key", l.key)
            .putString("device_id", l.deviceId)
            .apply()
    }

    /**
     * Returns null unless all three entries exist, so a partial record reads as not activated.
     */
    private fun load(): StoredLicense? {
        val token = prefs.getString("token", null) ?: return null
        val key = prefs.getString("key", null) ?: return null
        val did = prefs.getString("device_id", null) ?: return null
        return StoredLicense(token, key, did)
    }

    /**
     * Unknown or empty codes fall back to a generic failure message.
     */
    private fun mapError(code: String) = when (code) {
        "invalid_key" -> "מפתח לא תקין"
        "already_used", "device_mismatch" -> "המפתח כבר מומש במכשיר אחר"
        else -> "הפעלה נכשלה"
    }

    private fun postJson(urlStr: String, body: String): String {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Non-2xx replies are read from the error stream so that a JSON error body still reaches
        // activate; a null stream yields empty text.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        // An empty body, whatever the status, becomes an exception that activate reports as a
        // network error.
        if (text.isBlank()) throw IllegalStateException("HTTP $code, empty body")
        return text
    }
}

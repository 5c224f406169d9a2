/*
 * Holds the token, license key and device id persisted after activation.
 */
package co.il.fensazo.waviewer.licensing

data class StoredLicense(val token: String, val key: String, val deviceId: String)

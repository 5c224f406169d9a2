/*
 * Carries the license key, device id and app version for activation.
 */
package co.il.fensazo.waviewer.licensing

data class ActivateRequest(
    val key: String,
    val device_id: String,
    val app_version: String,
)

/*
 * Holds one chat message for display; a message counts as media exactly when it has a media path.
 */
package co.il.fensazo.waviewer

/** One displayable message. */
data class WaMessage(
    val id: Long,
    val fromMe: Boolean,
    val timestamp: Long,
    val text: String?,
    // WhatsApp message type.
    val type: Int,
    val senderJid: String?,
    val senderName: String?,
    val mediaPath: String?,
    val mediaMime: String?,
) {
    val isMedia get() = mediaPath != null
}

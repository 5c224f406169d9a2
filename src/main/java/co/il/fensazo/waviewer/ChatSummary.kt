/*
 * An immutable row per chat: identity, message count, newest timestamp and preview text.
 */
package co.il.fensazo.waviewer

data class ChatSummary(
    val chatId: Long,
    val jid: String,
    val isGroup: Boolean,
    val displayName: String,
    val messageCount: Int,
    val lastTimestamp: Long,
    val lastPreview: String,
)

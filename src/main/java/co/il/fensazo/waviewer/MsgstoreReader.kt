/*
 * Reads chat summaries and per-chat message histories from an open SQLite message store that has
 * message, chat and jid tables, and resolves display names through the injected contacts map.
 * isModern checks sqlite_master once, lazily, and both listChats and getMessages throw unless it
 * is true. listChats returns one summary per non-empty chat, and each summary's chatId is the
 * value getMessages takes to load that chat's rows. close closes the database that every query
 * shares, so it should be the last call.
 */
package co.il.fensazo.waviewer

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Reads the modern WhatsApp schema (single message + chat tables, jid joins).
 *
 * Every query here is read-only: only rawQuery() is used.
 */
class MsgstoreReader(
    private val db: SQLiteDatabase,
    private val contacts: Map<String, String> = emptyMap(),
) {

    /** Logs the number of chat rows per jid.server. */
    fun logServerBreakdown() {
        // Any failure, such as a missing table or column, is logged and swallowed, so this
        // diagnostic never throws to its caller.
        try {
            db.rawQuery(
                "SELECT jid.server AS server, COUNT(*) AS n FROM chat " +
                    "JOIN jid ON jid._id = chat.jid_row_id GROUP BY jid.server ORDER BY n DESC",
                null,
            ).use { c ->
                val serverCol = c.getColumnIndexOrThrow("server")
                val nCol = c.getColumnIndexOrThrow("n")
                Log.d("WaViewer", "--- chat count by jid.server ---")
                while (c.moveToNext()) {
                    Log.d("WaViewer", "  server=${c.getString(serverCol)} chats=${c.getInt(nCol)}")
                }
            }
        } catch (e: Exception) {
            Log.d("WaViewer", "breakdown failed: ${e.message}")
        }
    }

    // modern schema = a `message` table alongside `chat` and `jid`
    val isModern: Boolean by lazy {
        // The && short-circuits, so if message is missing the other probes are skipped, and the
        // lazy result is cached, so tables added after the first read are not seen.
        tableExists("message") && tableExists("chat") && tableExists("jid")
    }

    fun listChats(): List<ChatSummary> {
        // Both public query methods share this precondition, which throws IllegalArgumentException
        // on any other schema.
        if (!isModern) throw IllegalArgumentException("Only the modern schema is supported (this db isn't it).")
        val out = ArrayList<ChatSummary>()
        // Private 1:1 chats (@s.whatsapp.net) and groups (@g.us); status/broadcast excluded.
        // last_text / last_type pull the newest message of each chat.
        val sql = """
            SELECT chat._id AS chat_id, jid.raw_string AS jid, jid.type AS jid_type,
                   chat.subject AS subject, COUNT(message._id) AS msg_count,
                   MAX(message.timestamp) AS last_ts,
                   (SELECT m2.text_data FROM message m2 WHERE m2.chat_row_id=chat._id
                      ORDER BY m2.timestamp DESC LIMIT 1) AS last_text,
                   (SELECT m2.message_type FROM message m2 WHERE m2.chat_row_id=chat._id
                      ORDER BY m2.timestamp DESC LIMIT 1) AS last_type
            FROM chat
                 JOIN jid ON jid._id = chat.jid_row_id
                 LEFT JOIN message ON message.chat_row_id = chat._id
            WHERE jid.server IN ('s.whatsapp.net', 'g.us')
            GROUP BY chat._id
            HAVING COUNT(message._id) > 0
            ORDER BY last_ts DESC
        """
        // The LEFT JOIN turns a chat with no messages into one row whose COUNT(message._id) is 0,
        // and the HAVING clause removes it. For example, if a chat's newest message has null
        // text_data and message_type 3, last_text is null and the preview becomes mediaLabel(3).
        db.rawQuery(sql, null).use { c ->
            val idCol = c.getColumnIndexOrThrow("chat_id")
            val jidCol = c.getColumnIndexOrThrow("jid")
            val typeCol = c.getColumnIndexOrThrow("jid_type")
            val subjCol = c.getColumnIndexOrThrow("subject")
            val countCol = c.getColumnIndexOrThrow("msg_count")
            val tsCol = c.getColumnIndexOrThrow("last_ts")
            val lastTextCol = c.getColumnIndexOrThrow("last_text")
            val lastTypeCol = c.getColumnIndexOrThrow("last_type")
            while (c.moveToNext()) {
                // Rows with a null raw_string are skipped silently, so the result can be shorter
                // than the query's row count.
                val rawJid = c.strOrNull(jidCol) ?: continue
                // Either signal is enough, so a jid with type 0 but a raw string ending in "@g.us"
                // is still treated as a group.
                val isGroup = c.getInt(typeCol) == 1 || rawJid.endsWith("@g.us")
                val storedSubject = c.strOrNull(subjCol)
                val name = if (isGroup) {
                    storedSubject
                        ?: contacts[rawJid]
                        ?: rawJid.substringBefore("@")
                } else {
                    contacts[rawJid] ?: rawJid.substringBefore("@")
                }
                out.add(
                    ChatSummary(
                        chatId = c.getLong(idCol),
                        jid = rawJid,
                        isGroup = isGroup,
                        displayName = name,
                        messageCount = c.getInt(countCol),
                        lastTimestamp = c.getLong(tsCol),
                        lastPreview = c.strOrNull(lastTextCol)
                            ?: mediaLabel(c.getInt(lastTypeCol)),
                    ),
                )
            }
        }
        return out
    }

    /** Every message of a chat, oldest first. */
    fun getMessages(chatId: Long): List<WaMessage> {
        if (!isModern) throw IllegalArgumentException("Only the modern schema is supported (this db isn't it).")
        val out = ArrayList<WaMessage>()
        // The LEFT JOINs keep messages that have no sender row or no media row, and their sender
        // and media fields come back null.
        val sql = """
            SELECT message._id AS id, message.from_me AS from_me, message.timestamp AS ts,
                   message.text_data AS text, message.message_type AS type,
                   sender.raw_string AS sender_jid,
                   message_media.file_path AS media_path, message_media.mime_type AS media_mime
            FROM message
                 LEFT JOIN jid sender ON sender._id = message.sender_jid_row_id
                 LEFT JOIN message_media ON message_media.message_row_id = message._id
            WHERE message.chat_row_id = ?
            ORDER BY message.timestamp ASC
        """
        // chatId is passed as a bound string argument rather than being concatenated into the SQL.
        db.rawQuery(sql, arrayOf(chatId.toString())).use { c ->
            val idCol = c.getColumnIndexOrThrow("id")
            val fromMeCol = c.getColumnIndexOrThrow("from_me")
            val tsCol = c.getColumnIndexOrThrow("ts")
            val textCol = c.getColumnIndexOrThrow("text")
            val typeCol = c.getColumnIndexOrThrow("type")
            val senderCol = c.getColumnIndexOrThrow("sender_jid")
            val mediaCol = c.getColumnIndexOrThrow("media_path")
            val mimeCol = c.getColumnIndexOrThrow("media_mime")
            while (c.moveToNext()) {
                // senderName is set only when the jid has a contacts entry, and a null senderJid
                // always gives a null name.
                val senderJid = c.strOrNull(senderCol)
                out.add(
                    WaMessage(
                        id = c.getLong(idCol),
                        fromMe = c.getInt(fromMeCol) == 1,
                        timestamp = c.getLong(tsCol),
                        text = c.strOrNull(textCol),
                        type = c.getInt(typeCol),
                        senderJid = senderJid,
                        senderName = senderJid?.let { contacts[it] },
                        mediaPath = c.strOrNull(mediaCol),
                        mediaMime = c.strOrNull(mimeCol),
                    ),
                )
            }
        }
        return out
    }

    fun close() = db.close()

    /**
     * moveToFirst returns true only when sqlite_master has at least one matching table row.
     */
    private fun tableExists(name: String): Boolean =
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(name),
        ).use { it.moveToFirst() }

    /**
     * Converts SQL NULL to Kotlin null up front, so callers can chain ?: fallbacks as listChats
     * does.
     */
    private fun Cursor.strOrNull(col: Int): String? = if (isNull(col)) null else getString(col)

    /**
     * mediaLabel needs no reader instance, and any type code other than the seven listed,
     * including 0, gets the final generic label.
     */
    companion object {
        /** Placeholder text for media/system message types. */
        fun mediaLabel(type: Int): String = when (type) {
            1 -> "[תמונה]"
            2 -> "[אודיו]"
            3 -> "[וידאו]"
            4 -> "[איש קשר]"
            5 -> "[מיקום]"
            13 -> "[GIF]"
            20 -> "[מדבקה]"
            else -> "[מדיה]"
        }
    }
}

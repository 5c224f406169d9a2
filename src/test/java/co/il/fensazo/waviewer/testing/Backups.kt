package co.il.fensazo.waviewer.testing

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Calendar
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Small crypt15 backups made here: a SQLite file, zlib-compressed, AES-256-GCM under the HKDF key. */
object Backups {
    const val KEY = "00112233445566778899aabbccddeeff00112233445566778899AABBCCDDEEFF"

    fun encrypt(plain: ByteArray, hexKey: String = KEY): ByteArray {
        val root = hexKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val key = hmac(hmac(ByteArray(32), root), "backup encryption".toByteArray() + 1)
        val iv = ByteArray(16) { (it * 7).toByte() }
        val compressed = Deflater().run {
            setInput(plain); finish()
            val out = ByteArray(plain.size + 1024)
            out.copyOf(deflate(out)).also { end() }
        }
        val body = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }.doFinal(compressed)
        val prefix = byteArrayOf(0x08, 0x01, 0x1A, 18, 0x0A, 16) + iv   // field 1 varint, then field 3 { field 1: iv }
        return byteArrayOf(prefix.size.toByte(), 0x01) + prefix + body + ByteArray(16)
    }

    private fun hmac(key: ByteArray, msg: ByteArray) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(msg)

    fun database(build: SQLiteDatabase.() -> Unit): ByteArray {
        val f = File.createTempFile("backup", ".db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { it.build() }
        return f.readBytes().also { f.delete() }
    }

    /** [hours] after the start of the day [daysAgo] days before today. */
    fun at(daysAgo: Int, hours: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hours); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    const val DANA = "972501111111@s.whatsapp.net"

    /** Chats: a group, Dana (with media), Avi Cohen, a number without a contact; a status chat and an empty chat. */
    val msgstore: ByteArray get() = database {
        execSQL("CREATE TABLE jid (_id INTEGER PRIMARY KEY, user TEXT, server TEXT, raw_string TEXT, type INTEGER)")
        execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, jid_row_id INTEGER, subject TEXT)")
        execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, chat_row_id INTEGER, from_me INTEGER, timestamp INTEGER, " +
            "text_data TEXT, message_type INTEGER, sender_jid_row_id INTEGER)")
        execSQL("CREATE TABLE message_media (message_row_id INTEGER, file_path TEXT, mime_type TEXT)")
        val jids = listOf(DANA, "972502222222@s.whatsapp.net", "120363000@g.us", "status@broadcast",
            "972503333333@s.whatsapp.net", "972504444444@s.whatsapp.net")
        jids.forEachIndexed { i, j ->
            execSQL("INSERT INTO jid VALUES (?, ?, ?, ?, ?)", arrayOf(i + 1, j.substringBefore('@'), j.substringAfter('@'), j, if (i == 2) 1 else 0))
            execSQL("INSERT INTO chat VALUES (?, ?, ?)", arrayOf(i + 1, i + 1, if (i == 2) "Family" else null))
        }
        var id = 0
        fun msg(chat: Int, fromMe: Int, ts: Long, text: String?, type: Int = 0, sender: Int? = null, media: Pair<String, String>? = null) {
            execSQL("INSERT INTO message VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf(++id, chat, fromMe, ts, text, type, sender))
            if (media != null) execSQL("INSERT INTO message_media VALUES (?, ?, ?)", arrayOf(id, media.first, media.second))
        }
        msg(1, 0, at(1, 10), "שלום")
        msg(1, 1, at(0, 8), "מה נשמע")
        msg(1, 0, at(0, 9), null, 2, media = "Media/WhatsApp Voice Notes/PTT-1.opus" to "audio/ogg; codecs=opus")
        msg(1, 0, at(0, 10), null, 9, media = "Media/WhatsApp Documents/report.pdf" to "application/pdf")
        msg(1, 0, at(0, 11), null, 1, media = "Media/WhatsApp Images/IMG-missing.jpg" to "image/jpeg")
        msg(1, 0, at(0, 12), null, 1, media = "Media/WhatsApp Images/IMG-1.jpg" to "image/jpeg")
        msg(3, 0, at(1, 9), "בוקר טוב", sender = 1)
        msg(3, 0, at(0, 13), "היי", sender = 2)
        msg(2, 0, at(2, 9), "נתראה")
        msg(6, 1, at(3, 9), "?")
        msg(4, 0, at(0, 14), "סטטוס")
    }

    val contacts: ByteArray get() = database {
        execSQL("CREATE TABLE wa_contacts (jid TEXT, display_name TEXT, given_name TEXT, family_name TEXT)")
        execSQL("INSERT INTO wa_contacts VALUES (?, ?, ?, ?)", arrayOf(DANA, "Dana", null, null))
        execSQL("INSERT INTO wa_contacts VALUES (?, ?, ?, ?)", arrayOf("972502222222@s.whatsapp.net", " ", "Avi", "Cohen"))
    }
}

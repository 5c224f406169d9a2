package co.il.fensazo.waviewer

import android.database.sqlite.SQLiteDatabase
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.il.fensazo.waviewer.Crypt15Decryptor.DecryptionException
import co.il.fensazo.waviewer.licensing.LicenseManager
import co.il.fensazo.waviewer.media.MediaKind
import co.il.fensazo.waviewer.media.MediaResolver
import co.il.fensazo.waviewer.testing.Backups
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

/** The rules the jobs rest on: decryption, contacts, schema, media kinds, and the public calls. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val plain = Backups.database { execSQL("CREATE TABLE t (x)") }
    private val backup = Backups.encrypt(plain)

    private fun decryptError(data: ByteArray, key: String) =
        assertThrows(DecryptionException::class.java) { Crypt15Decryptor.decrypt(data, key) }.message

    @Test fun crypt15() {
        assertTrue(Crypt15Decryptor.decrypt(backup, Backups.KEY.chunked(8).joinToString(" ")).contentEquals(plain))
        assertEquals("Key must be 64 hex digits, got 62", decryptError(backup, Backups.KEY.drop(2)))
        assertEquals("Key contains non-hex characters", decryptError(backup, "zz" + Backups.KEY.drop(2)))
        assertEquals("Encrypted body is truncated", decryptError(backup.copyOf(24 + 31), Backups.KEY))
        assertEquals("Wrong 64-digit key for this backup (or file corrupted).", decryptError(backup, "ab".repeat(32)))
        val notSqlite = Backups.encrypt(ByteArray(64) { 7 })
        assertEquals("Decrypted output is not a SQLite database", decryptError(notSqlite, Backups.KEY))
    }

    private fun contacts(vararg sql: String): Map<String, String> =
        SQLiteDatabase.create(null).use { db -> sql.forEach { db.execSQL(it) }; ContactsReader.load(db) }

    @Test fun contactsReader() {
        assertEquals(emptyMap<String, String>(), contacts())
        assertEquals(emptyMap<String, String>(), contacts("CREATE TABLE wa_contacts (jid TEXT, status TEXT)", "INSERT INTO wa_contacts VALUES ('a@s', 'x')"))
        val names = contacts(
            "CREATE TABLE wa_contacts (jid TEXT, display_name TEXT, given_name TEXT, family_name TEXT, wa_name TEXT)",
            "INSERT INTO wa_contacts VALUES ('a@s', '  ', 'Ann', 'Lee', NULL)",
            "INSERT INTO wa_contacts VALUES ('b@s', NULL, NULL, NULL, ' Bo ')",
            "INSERT INTO wa_contacts VALUES ('c@s', ' ', NULL, NULL, NULL)",
            "INSERT INTO wa_contacts VALUES (NULL, 'Nobody', NULL, NULL, NULL)",
        )
        assertEquals(mapOf("a@s" to "Ann Lee", "b@s" to "Bo"), names)
    }

    @Test fun msgstoreReaderRejectsOtherSchemas() {
        val reader = MsgstoreReader(SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY)") })
        assertFalse(reader.isModern)
        assertThrows(IllegalArgumentException::class.java) { reader.listChats() }
        assertThrows(IllegalArgumentException::class.java) { reader.getMessages(1) }
        reader.close()
    }

    @Test fun mediaKinds() {
        assertEquals(MediaKind.IMAGE, MediaResolver.kindOf("image/webp", "x.pdf"))
        assertEquals(MediaKind.AUDIO, MediaResolver.kindOf("audio/ogg; codecs=opus", null))
        assertEquals(MediaKind.VIDEO, MediaResolver.kindOf(null, "Media/WhatsApp Video/VID-1.MP4"))
        assertEquals(MediaKind.AUDIO, MediaResolver.kindOf("application/octet-stream", "PTT-1.opus"))
        assertEquals(MediaKind.DOCUMENT, MediaResolver.kindOf("application/pdf", "report.pdf"))
        assertEquals(MediaKind.DOCUMENT, MediaResolver.kindOf(null, null))
    }

    @Test fun publicCallsForOtherCallers() {
        val msgstore = java.io.File.createTempFile("msgstore", ".db").apply { writeBytes(Backups.msgstore) }
        SQLiteDatabase.openDatabase(msgstore.path, null, SQLiteDatabase.OPEN_READONLY).use { MsgstoreReader(it).logServerBreakdown() }
        val lines = ShadowLog.getLogsForTag("WaViewer").map { it.msg }
        assertTrue(lines.toString(), "  server=s.whatsapp.net chats=4" in lines && "  server=g.us chats=1" in lines)
        MsgstoreReader(SQLiteDatabase.create(null)).logServerBreakdown()   // no tables: logged and swallowed
        assertTrue(ShadowLog.getLogsForTag("WaViewer").last().msg.startsWith("breakdown failed"))

        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val prefs = EncryptedSharedPreferences.create(ctx, "waviewer_license",
            MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        prefs.edit().putString("token", "t").putString("key", "k").putString("device_id", "d").commit()
        LicenseManager(ctx).deactivateLocally()
        assertEquals(emptyMap<String, Any>(), prefs.all)
    }
}

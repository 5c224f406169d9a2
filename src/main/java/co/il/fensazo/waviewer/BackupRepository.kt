/*
 * Turns the chosen backup files into an open BackupSession using one hex key. The message store is
 * decrypted by Crypt15Decryptor, written into filesDir and opened read-only. An optional contacts
 * database supplies names to MsgstoreReader. An optional media tree gives a MediaResolver.
 * wipeDecrypted removes the plaintext copies afterwards.
 */
package co.il.fensazo.waviewer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import co.il.fensazo.waviewer.media.MediaResolver
import java.io.File

class BackupRepository(private val context: Context) {

    fun open(
        msgstoreUri: Uri,
        waUri: Uri?,
        hexKey: String,
        mediaTreeUri: Uri? = null,
    ): BackupSession {
        // The decrypted msgstore is written as plain data to filesDir and stays there until
        // wipeDecrypted. This handle is closed here only if the contacts fail; else the session owns it.
        val msgPlain = decryptToFile(msgstoreUri, hexKey, "msgstore.db")
        val msgDb = SQLiteDatabase.openDatabase(msgPlain.path, null, SQLiteDatabase.OPEN_READONLY)

        // A null waUri gives an empty name map, so MsgstoreReader gets no contact names.
        val contacts = if (waUri != null) {
            try {
                val waPlain = decryptToFile(waUri, hexKey, "wa.db")
                SQLiteDatabase.openDatabase(waPlain.path, null, SQLiteDatabase.OPEN_READONLY).use {
                    ContactsReader.load(it)
                }
            } catch (e: Exception) {
                msgDb.close(); throw e
            }
        } else {
            emptyMap()
        }

        val media = mediaTreeUri?.let {
            // A media tree that fails to build becomes null and does not stop open, unlike a
            // contacts failure, which aborts it.
            try { MediaResolver.build(context, it) } catch (_: Exception) { null }
        }

        return BackupSession(msgDb, MsgstoreReader(msgDb, contacts), media)
    }

    fun wipeDecrypted() {
        // Deletes both plaintext copies; File.delete returns false on a missing file, which is
        // ignored.
        listOf("msgstore.db", "wa.db").forEach { File(context.filesDir, it).delete() }
    }

    private fun decryptToFile(uri: Uri, hexKey: String, outName: String): File {
        // A null stream from the resolver raises IllegalStateException via error.
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Could not read the selected file")
        val plain = Crypt15Decryptor.decrypt(raw, hexKey)
        // The fixed file names mean each call overwrites the plaintext from the previous open.
        return File(context.filesDir, outName).apply { writeBytes(plain) }
    }
}

/*
 * Keeps the read-only message store open with its reader and optional media; close releases it.
 */
package co.il.fensazo.waviewer

import android.database.sqlite.SQLiteDatabase
import co.il.fensazo.waviewer.media.MediaResolver

class BackupSession(
    private val msgstoreDb: SQLiteDatabase,
    val reader: MsgstoreReader,
    val media: MediaResolver? = null,
) {
    fun close() = msgstoreDb.close()
}

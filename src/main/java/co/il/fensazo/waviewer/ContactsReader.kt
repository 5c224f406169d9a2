package co.il.fensazo.waviewer

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Reads wa_contacts to map a chat JID to the contact's name.
 *
 * The name columns are probed for whichever of the candidates actually
 * exist instead of assuming one schema.
 */
object ContactsReader {

    /** Name columns that are looked for; used as fallbacks in this order. */
    private val NAME_CANDIDATES = listOf(
        "display_name", "given_name", "family_name", "wa_name", "nickname", "sort_name", "company",
    )

    fun load(db: SQLiteDatabase): Map<String, String> {
        // Any failure yields an empty map, so unreadable contacts never block opening a backup.
        return try {
            if (!tableExists(db, "wa_contacts")) return emptyMap()
            val cols = columnsOf(db, "wa_contacts")
            if ("jid" !in cols) return emptyMap()
            val present = NAME_CANDIDATES.filter { it in cols }
            if (present.isEmpty()) return emptyMap()

            // Only candidates that exist in the table are selected, so the query never names a
            // missing column.
            val select = (listOf("jid") + present).joinToString(", ")
            val out = HashMap<String, String>()
            db.rawQuery("SELECT $select FROM wa_contacts", null).use { c ->
                val jidIdx = c.getColumnIndexOrThrow("jid")
                val idx = present.associateWith { c.getColumnIndexOrThrow(it) }
                while (c.moveToNext()) {
                    // Rows with a null jid or no usable name are skipped. A later row with the
                    // same jid overwrites an earlier one.
                    val jid = (if (c.isNull(jidIdx)) null else c.getString(jidIdx)) ?: continue
                    val name = pickName(c, present, idx) ?: continue
                    out[jid] = name
                }
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun pickName(c: Cursor, present: List<String>, idx: Map<String, Int>): String? {
        fun at(col: String): String? {
            val i = idx[col] ?: return null
            if (c.isNull(i)) return null
            // Blank values count as absent, and kept values are trimmed.
            return c.getString(i).takeIf { !it.isNullOrBlank() }?.trim()
        }
        // Prefer display_name. Otherwise assemble given+family, then fall
        // back to whatever non-blank candidate exists.
        at("display_name")?.let { return it }
        val given = at("given_name")
        val family = at("family_name")
        if (given != null || family != null) {
            // Given "Ann" with a null family gives "Ann"; given "Ann" with family "Lee" gives "Ann
            // Lee".
            return listOfNotNull(given, family).joinToString(" ")
        }
        // The display, given and family names are already null here, so in effect the remaining
        // candidates are tried in list order.
        for (col in present) at(col)?.let { return it }
        return null
    }

    private fun tableExists(db: SQLiteDatabase, name: String): Boolean =
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(name)
        ).use { it.moveToFirst() }

    private fun columnsOf(db: SQLiteDatabase, table: String): Set<String> {
        val out = HashSet<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            val i = c.getColumnIndexOrThrow("name")
            while (c.moveToNext()) out += c.getString(i)
        }
        return out
    }
}

/*
 * Stand-in for Android's contacts provider (ContactsContract, authority com.android.contacts), which Robolectric
 * lacks. SQLite tables raw_contacts and data; each raw contact is its own contact (no aggregation), so a contact's
 * _id is its raw contact's _id. It answers what the suite calls: contacts (list, one, star, delete), raw_contacts
 * (list, one, insert), data (query with contact_id and display_name, insert, delete; applyBatch with back
 * references through ContentProvider's own applyBatch), phone_lookup/<número> (loose match on the last digits, as
 * Android does) and the photo of a contact (contacts/<id>/photo, from its Photo row; display_photo writes are
 * refused, so callers fall back to a Photo row). Changes are notified on the contacts URI. Registered by the tests
 * and Arranque:
 *
 *   Robolectric.setupContentProvider(ContactosSistema::class.java, ContactsContract.AUTHORITY)
 */
package proveedores

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import java.io.File
import java.io.FileNotFoundException

class ContactosSistema : ContentProvider() {
    private lateinit var bd: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        bd = object : SQLiteOpenHelper(context, "contactos-sistema.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, " +
                    "account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
                    "mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, is_primary INTEGER NOT NULL DEFAULT 0, data15 BLOB)")
                val foto = "'content://com.android.contacts/contacts/' || r._id || '/photo'"
                db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, " +
                    "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$NOMBRE' LIMIT 1) AS display_name, " +
                    "r.starred AS starred, " +
                    "EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$TELEFONO') AS has_phone_number, " +
                    "CASE WHEN EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$FOTO') " +
                    "THEN $foto END AS photo_uri, " +
                    "CASE WHEN EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$FOTO') " +
                    "THEN $foto END AS photo_thumb_uri " +
                    "FROM raw_contacts r WHERE r.deleted = 0")
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name AS display_name " +
                    "FROM data d JOIN contacts c ON c._id = d.raw_contact_id")
                db.execSQL("CREATE VIEW view_raw AS SELECT *, _id AS contact_id FROM raw_contacts")
            }

            override fun onUpgrade(db: SQLiteDatabase, antes: Int, ahora: Int) {}
        }
        return true
    }

    private fun segmentos(uri: Uri) = uri.pathSegments

    override fun query(uri: Uri, columnas: Array<String>?, seleccion: String?, args: Array<String>?, orden: String?): Cursor {
        val s = segmentos(uri)
        val db = bd.readableDatabase
        // El orden "COLLATE LOCALIZED" de Android es, aquí, el de SQLite sin distinguir mayúsculas.
        val ordenSql = orden?.replace("COLLATE LOCALIZED", "COLLATE NOCASE")
        return when (s.firstOrNull()) {
            "contacts" -> db.query("contacts", columnas, y(seleccion, s.getOrNull(1)?.let { "_id = $it" }), args, null, null, ordenSql)
            "raw_contacts" -> db.query("view_raw", columnas, y(seleccion, s.getOrNull(1)?.let { "_id = $it" }), args, null, null, ordenSql)
            "data" -> db.query("view_data", columnas, y(seleccion, s.getOrNull(1)?.let { "_id = $it" }), args, null, null, ordenSql)
            "phone_lookup" -> {
                val buscado = cifras(s.getOrNull(1).orEmpty())
                val ids = HashSet<Long>()
                db.rawQuery("SELECT raw_contact_id, data1 FROM data WHERE mimetype = ?", arrayOf(TELEFONO)).use {
                    while (it.moveToNext()) if (iguales(buscado, cifras(it.getString(1).orEmpty()))) ids += it.getLong(0)
                }
                db.query("contacts", columnas, y(seleccion, "_id IN (${ids.joinToString(",").ifEmpty { "-1" }})"), args, null, null, ordenSql)
            }
            else -> throw IllegalArgumentException("URI no admitida: $uri")
        }
    }

    override fun insert(uri: Uri, valores: ContentValues?): Uri? {
        val v = ContentValues(valores ?: ContentValues())
        val tabla = when (segmentos(uri).firstOrNull()) {
            "raw_contacts" -> "raw_contacts"
            "data" -> "data"
            else -> throw IllegalArgumentException("No se puede insertar en $uri")
        }
        val id = bd.writableDatabase.insertOrThrow(tabla, null, v)
        avisar()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, valores: ContentValues?, seleccion: String?, args: Array<String>?): Int {
        val s = segmentos(uri)
        val db = bd.writableDatabase
        val n = when (s.firstOrNull()) {
            // Un contacto es su raw contact: lo que se cambia del contacto (starred) va a él.
            "contacts", "raw_contacts" -> db.update("raw_contacts", valores, y(seleccion, s.getOrNull(1)?.let { "_id = $it" }), args)
            "data" -> db.update("data", valores, y(seleccion, s.getOrNull(1)?.let { "_id = $it" }), args)
            else -> throw IllegalArgumentException("No se puede cambiar $uri")
        }
        avisar()
        return n
    }

    override fun delete(uri: Uri, seleccion: String?, args: Array<String>?): Int {
        val s = segmentos(uri)
        val db = bd.writableDatabase
        val n = when (s.firstOrNull()) {
            "contacts", "raw_contacts" -> {
                val donde = y(seleccion, s.getOrNull(1)?.let { "_id = $it" })
                val ids = db.query("raw_contacts", arrayOf("_id"), donde, args, null, null, null).use { c ->
                    List(c.count) { c.moveToPosition(it); c.getLong(0) }
                }
                ids.forEach { db.delete("data", "raw_contact_id = ?", arrayOf(it.toString())) }
                db.delete("raw_contacts", donde, args)
            }
            "data" -> db.delete("data", y(seleccion, s.getOrNull(1)?.let { "_id = $it" }), args)
            else -> throw IllegalArgumentException("No se puede borrar $uri")
        }
        avisar()
        return n
    }

    override fun getType(uri: Uri): String? = null

    /** La foto de contacts/<id>/photo (o display_photo): la de su fila Photo. Escribir una foto así no se admite. */
    override fun openFile(uri: Uri, modo: String): ParcelFileDescriptor {
        val s = segmentos(uri)
        if (modo != "r" || s.firstOrNull() != "contacts" || s.size < 3) throw FileNotFoundException("No admitido: $uri ($modo)")
        val jpeg = bd.readableDatabase.rawQuery(
            "SELECT data15 FROM data WHERE raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL LIMIT 1", arrayOf(s[1], FOTO),
        ).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: throw FileNotFoundException("Sin foto: $uri")
        val archivo = File.createTempFile("foto", ".jpg", context!!.cacheDir).apply { writeBytes(jpeg); deleteOnExit() }
        return ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun avisar() = context?.contentResolver?.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)

    private fun y(a: String?, b: String?): String? = listOfNotNull(a?.takeIf { it.isNotBlank() }, b).joinToString(" AND ") { "($it)" }.ifEmpty { null }

    private fun cifras(n: String) = n.filter { it.isDigit() }

    /** Como Android: dos números son el mismo si coinciden sus últimas cifras (7 como poco). */
    private fun iguales(a: String, b: String): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        val n = minOf(a.length, b.length)
        return (a == b) || (n >= 7 && a.takeLast(n) == b.takeLast(n))
    }

    private companion object {
        const val NOMBRE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        const val TELEFONO = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        const val FOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
    }
}

/*
 * Stand-in for Android's SMS/MMS provider (android.provider.Telephony: authorities sms, mms and mms-sms), which
 * Robolectric lacks. SQLite tables sms, pdu (the MMS), part, addr and threads, and the URIs that Vigía Mensajes
 * reads and writes: content://sms[/inbox][/<id>], content://mms[/<id>], content://mms/part[/<id>] (the bytes of a
 * part through openFile), content://mms/<id>/part, content://mms/<id>/addr, content://mms-sms/threadID?recipient=…
 * (the thread of a set of addresses, made if new) and content://mms-sms/conversations/<id>. Addresses are matched
 * as written. The tests and Arranque register it:
 *
 *   Robolectric.buildContentProvider(Telefonia::class.java).create(ProviderInfo().apply { authority = Telefonia.AUTORIDADES })
 */
package proveedores

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class Telefonia : ContentProvider() {
    companion object {
        const val AUTORIDADES = "sms;mms;mms-sms"
    }

    private lateinit var bd: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        bd = object : SQLiteOpenHelper(context, "telefonia.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE)")
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
                    "body TEXT, date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, " +
                    "type INTEGER, sub_id INTEGER, service_center TEXT)")
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, " +
                    "date_sent INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER, " +
                    "v INTEGER, ct_t TEXT, tr_id TEXT, m_id TEXT, sub TEXT, sub_cs INTEGER, m_size INTEGER, text_only INTEGER)")
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, name TEXT, " +
                    "cid TEXT, cl TEXT, chset INTEGER, text TEXT)")
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, " +
                    "type INTEGER, charset INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, antes: Int, ahora: Int) {}
        }
        return true
    }

    /** La tabla de una URI y, si la URI fija una fila o un mensaje, esa columna y su valor. */
    private class Sitio(val tabla: String, val columna: String? = null, val valor: String? = null)

    private fun sitio(uri: Uri): Sitio {
        val s = uri.pathSegments
        return when (uri.authority) {
            "sms" -> Sitio("sms", s.lastOrNull()?.takeIf { it.all(Char::isDigit) }?.let { "_id" }, s.lastOrNull()?.takeIf { it.all(Char::isDigit) })
            "mms" -> when {
                s.isEmpty() -> Sitio("pdu")
                s[0] == "part" -> if (s.size > 1) Sitio("part", "_id", s[1]) else Sitio("part")
                s.size > 1 && s[1] == "part" -> Sitio("part", "mid", s[0])
                s.size > 1 && s[1] == "addr" -> Sitio("addr", "msg_id", s[0])
                else -> Sitio("pdu", "_id", s[0])
            }
            else -> throw IllegalArgumentException("URI desconocida: $uri")
        }
    }

    private fun donde(sitio: Sitio, seleccion: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        if (sitio.columna == null) return seleccion to args
        val propia = "${sitio.columna}=?"
        return (if (seleccion.isNullOrBlank()) propia else "$propia AND ($seleccion)") to
            (arrayOf(sitio.valor!!) + (args ?: emptyArray()))
    }

    /** El hilo de un conjunto de direcciones; se crea si no existe. De uno en uno, como el proveedor de Android: dos
     *  mensajes que llegan a la vez no abren dos veces el mismo hilo (el segundo, sin hilo, quedaría fuera). */
    @Synchronized
    private fun hilo(direcciones: Collection<String>): Long {
        val clave = direcciones.map { it.trim() }.filter { it.isNotEmpty() }.toSortedSet().joinToString(" ")
        val db = bd.writableDatabase
        db.query("threads", arrayOf("_id"), "recipients=?", arrayOf(clave), null, null, null).use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return db.insert("threads", null, ContentValues().apply { put("recipients", clave) })
    }

    override fun query(uri: Uri, columnas: Array<String>?, seleccion: String?, args: Array<String>?, orden: String?): Cursor {
        if (uri.authority == "mms-sms") {
            return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(hilo(uri.getQueryParameters("recipient")))) }
        }
        val sitio = sitio(uri)
        val (w, a) = donde(sitio, seleccion, args)
        return bd.readableDatabase.query(sitio.tabla, columnas, w, a, null, null, orden)
    }

    override fun insert(uri: Uri, valores: ContentValues?): Uri? {
        val v = ContentValues(valores ?: ContentValues())
        val sitio = sitio(uri)
        when (sitio.tabla) {
            "sms" -> {
                if (uri.pathSegments.firstOrNull() == "inbox") v.put("type", 1)
                val direccion = v.getAsString("address")
                if (!v.containsKey("thread_id") && direccion != null) v.put("thread_id", hilo(listOf(direccion)))
            }
            "part" -> v.put("mid", sitio.valor)
            "addr" -> v.put("msg_id", sitio.valor)
        }
        val id = bd.writableDatabase.insert(sitio.tabla, null, v)
        if (id < 0) return null
        avisar()
        return when (sitio.tabla) {
            "sms" -> Uri.parse("content://sms/$id")
            "pdu" -> Uri.parse("content://mms/$id")
            "part" -> Uri.parse("content://mms/part/$id")
            else -> Uri.parse("content://mms/${sitio.valor}/addr/$id")
        }
    }

    override fun update(uri: Uri, valores: ContentValues?, seleccion: String?, args: Array<String>?): Int {
        val sitio = sitio(uri)
        val (w, a) = donde(sitio, seleccion, args)
        return bd.writableDatabase.update(sitio.tabla, valores, w, a).also { avisar() }
    }

    override fun delete(uri: Uri, seleccion: String?, args: Array<String>?): Int {
        val db = bd.writableDatabase
        if (uri.authority == "mms-sms") {
            // content://mms-sms/conversations/<hilo>: el hilo con todos sus mensajes
            val hilo = uri.lastPathSegment ?: return 0
            borrarMms(db, "thread_id=?", arrayOf(hilo))
            return (db.delete("sms", "thread_id=?", arrayOf(hilo)) + db.delete("threads", "_id=?", arrayOf(hilo))).also { avisar() }
        }
        val sitio = sitio(uri)
        val (w, a) = donde(sitio, seleccion, args)
        return (if (sitio.tabla == "pdu") borrarMms(db, w, a) else db.delete(sitio.tabla, w, a)).also { avisar() }
    }

    /** Como el proveedor de Android: cada cambio se avisa en content://mms-sms/. */
    private fun avisar() = context!!.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)

    /** Borra los MMS elegidos con sus partes y sus direcciones. */
    private fun borrarMms(db: SQLiteDatabase, w: String?, a: Array<String>?): Int {
        val ids = db.query("pdu", arrayOf("_id"), w, a, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        ids.forEach { id ->
            db.delete("part", "mid=?", arrayOf(id))
            db.delete("addr", "msg_id=?", arrayOf(id))
            db.delete("pdu", "_id=?", arrayOf(id))
        }
        return ids.size
    }

    /** Los bytes de una parte (content://mms/part/<id>), en un archivo por parte. */
    override fun openFile(uri: Uri, modo: String): ParcelFileDescriptor {
        val sitio = sitio(uri)
        require(sitio.tabla == "part" && sitio.columna == "_id") { "Sin archivo: $uri" }
        val f = File(context!!.filesDir, "partes/${sitio.valor}")
        f.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(modo))
    }

    override fun getType(uri: Uri): String? = null
}

/*
 * Stand-in for Android's call log provider (CallLog.Calls, authority call_log), which Robolectric lacks: one
 * SQLite table "calls" with the contract's columns the suite reads and writes (number, name, type, date,
 * duration, new), and query, insert, update and delete on content://call_log/calls[/<id>]. On a phone the system
 * writes each call there; in a run the tests and Arranque do, as the host's part. Registered with:
 *
 *   Robolectric.setupContentProvider(RegistroLlamadas::class.java, CallLog.AUTHORITY)
 */
package proveedores

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CallLog

class RegistroLlamadas : ContentProvider() {
    private lateinit var bd: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        bd = object : SQLiteOpenHelper(context, "registro-llamadas.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, " +
                    "type INTEGER NOT NULL, date INTEGER NOT NULL, duration INTEGER NOT NULL DEFAULT 0, new INTEGER NOT NULL DEFAULT 1)"
            )
            override fun onUpgrade(db: SQLiteDatabase, antes: Int, ahora: Int) {}
        }
        return true
    }

    private fun donde(uri: Uri, seleccion: String?): String? =
        listOfNotNull(seleccion?.takeIf { it.isNotBlank() }, uri.pathSegments.getOrNull(1)?.let { "_id = ${it.toLong()}" })
            .joinToString(" AND ") { "($it)" }.ifEmpty { null }

    override fun query(uri: Uri, columnas: Array<String>?, seleccion: String?, args: Array<String>?, orden: String?): Cursor =
        bd.readableDatabase.query("calls", columnas, donde(uri, seleccion), args, null, null, orden)

    override fun insert(uri: Uri, valores: ContentValues?): Uri {
        val id = bd.writableDatabase.insertOrThrow("calls", null, valores)
        context?.contentResolver?.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id)
    }

    override fun update(uri: Uri, valores: ContentValues?, seleccion: String?, args: Array<String>?): Int =
        bd.writableDatabase.update("calls", valores, donde(uri, seleccion), args)

    override fun delete(uri: Uri, seleccion: String?, args: Array<String>?): Int =
        bd.writableDatabase.delete("calls", donde(uri, seleccion), args).also {
            context?.contentResolver?.notifyChange(CallLog.Calls.CONTENT_URI, null)
        }

    override fun getType(uri: Uri): String? = null
}

/*
 * Stand-in for Android's blocked-numbers provider (BlockedNumberContract, authority com.android.blockednumber),
 * which Robolectric lacks: one SQLite table "blocked" with the contract's columns, the calls that the contract's
 * helpers make (can_current_user_block_numbers, is_blocked, unblock), insert, delete and query. It lets every
 * user block numbers. The tests and Arranque register it:
 *
 *   Robolectric.setupContentProvider(NumerosBloqueados::class.java, BlockedNumberContract.AUTHORITY)
 */
package proveedores

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract.BlockedNumbers

/**
 * Keeps blocked numbers in one SQLite table that query, insert and delete use whatever the URI;
 * unlike Android, no caller check limits who may read or change it.
 */
class NumerosBloqueados : ContentProvider() {
    private lateinit var bd: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        bd = object : SQLiteOpenHelper(context, "numeros-bloqueados.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE blocked (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "original_number TEXT NOT NULL UNIQUE, e164_number TEXT)"
            )
            override fun onUpgrade(db: SQLiteDatabase, antes: Int, ahora: Int) {}
        }
        return true
    }

    override fun query(uri: Uri, columnas: Array<String>?, seleccion: String?, args: Array<String>?, orden: String?): Cursor =
        bd.readableDatabase.query("blocked", columnas, seleccion, args, null, null, orden)

    override fun insert(uri: Uri, valores: ContentValues?): Uri? {
        val id = bd.writableDatabase.insertWithOnConflict("blocked", null, valores, SQLiteDatabase.CONFLICT_IGNORE)
        return if (id < 0) null else ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, id)
    }

    override fun delete(uri: Uri, seleccion: String?, args: Array<String>?): Int =
        bd.writableDatabase.delete("blocked", seleccion, args)

    override fun update(uri: Uri, valores: ContentValues?, seleccion: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    override fun getType(uri: Uri): String? = null

    override fun call(metodo: String, arg: String?, extras: Bundle?): Bundle? = when (metodo) {
        "can_current_user_block_numbers" -> Bundle().apply { putBoolean("can_block", true) }
        "is_blocked" -> Bundle().apply {
            // This checks only for the exact original_number text, unlike Android, which also
            // compares normalized forms of the number.
            putBoolean("blocked", query(BlockedNumbers.CONTENT_URI, null, "original_number=?", arrayOf(arg.orEmpty()), null)
                .use { it.count > 0 })
        }
        "unblock" -> Bundle().apply { putInt("num_deleted", delete(BlockedNumbers.CONTENT_URI, "original_number=?", arrayOf(arg.orEmpty()))) }
        else -> null
    }
}

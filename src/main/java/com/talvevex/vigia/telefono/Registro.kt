package com.talvevex.vigia.telefono

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.estafas.Numeros

/**
 * El registro de llamadas del sistema (CallLog). Las llamadas seguidas del mismo número y del mismo
 * tipo se juntan en una [Entrada], con cuántas fueron.
 */
object Registro {

    /** Las llamadas recientes, la más nueva primero; null sin permiso para leer el registro. */
    fun recientes(ctx: Context, maximo: Int = 300): List<Entrada?>? {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
            return null
        val out = mutableListOf<Entrada>()
        try {
            ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION),
                null, null, CallLog.Calls.DATE + " DESC",
            )?.use { c ->
                while (c.moveToNext() && out.size < maximo) {
                    val numero = c.getString(1) ?: ""
                    val tipo = c.getInt(3)
                    val previa = out.lastOrNull()
                    // Seguida de otra del mismo número y tipo: se suma a ella.
                    if (previa != null && previa.tipo == tipo && Numeros.clave(previa.numero) == Numeros.clave(numero)) {
                        out[out.size - 1] = previa.copy(ids = previa.ids + c.getLong(0), veces = previa.veces + 1)
                    } else {
                        out += Entrada(listOf(c.getLong(0)), numero, c.getString(2), tipo, c.getLong(4), c.getLong(5), 1)
                    }
                }
            }
        } catch (_: Exception) {}
        return out
    }

    /** Borra del registro las llamadas [ids]. */
    fun borrar(ctx: Context, ids: List<Long>) {
        if (ids.isEmpty()) return
        try {
            ctx.contentResolver.delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls._ID + " IN (" + ids.joinToString(",") { "?" } + ")", ids.map { it.toString() }.toTypedArray())
        } catch (_: Exception) {}
    }
}

/*
 * Mirrors numbers into Android's system blocked-numbers list and removes them from it. Each
 * operation first checks puede and silently does nothing when the current user cannot block;
 * provider errors are swallowed.
 */
package com.talvevex.vigia.comun

import android.content.ContentValues
import android.content.Context
import android.provider.BlockedNumberContract
import com.talvevex.vigia.comun.estafas.Numeros

/** Interacción con el bloqueo de llamadas del SISTEMA (BlockedNumbers). */
object Sistema {

    private fun puede(ctx: Context): Boolean = try {
        BlockedNumberContract.canCurrentUserBlockNumbers(ctx)
    } catch (e: Exception) { false }

    fun bloquear(ctx: Context, numero: String) {
        if (!puede(ctx)) return
        try {
            ctx.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                ContentValues().apply { put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, numero) })
        } catch (e: Exception) { }
    }

    fun desbloquear(ctx: Context, numero: String) {
        if (!puede(ctx)) return
        try {
            // Deletes three spellings of the number: as given, its Numeros.clave form, and that
            // form with "+34" in front. The selection is an exact match on the stored original
            // number.
            for (v in listOf(numero, Numeros.clave(numero), "+34${Numeros.clave(numero)}")) {
                ctx.contentResolver.delete(
                    BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                    "${BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER}=?", arrayOf(v)
                )
            }
        } catch (e: Exception) { }
    }

    /** Asegura que cada número de la tienda esté en el bloqueo del SISTEMA. */
    fun sincronizar(ctx: Context) {
        if (!puede(ctx)) return
        // Errors are caught per number, so one failure skips only that number and the sync
        // continues.
        Bloqueados.todos(ctx).forEach { num ->
            try { if (!BlockedNumberContract.isBlocked(ctx, num)) bloquear(ctx, num) } catch (e: Exception) { }
        }
    }
}

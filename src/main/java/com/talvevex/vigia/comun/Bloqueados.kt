package com.talvevex.vigia.comun

import android.content.Context
import com.talvevex.vigia.comun.estafas.Numeros

/**
 * Los números que bloquea el usuario, compartidos por todas las apps. Se guardan por su clave
 * (sin +34, ver [Numeros.clave]) en las preferencias "bloqueados", y se copian al bloqueo del
 * sistema con [Sistema].
 */
object Bloqueados {

    private fun preferencias(ctx: Context) = ctx.getSharedPreferences("bloqueados", Context.MODE_PRIVATE)

    // Un remitente sin cifras (un SMS de "BANCO") se guarda tal cual.
    private fun clave(numero: String): String = Numeros.clave(numero).ifEmpty { numero.trim() }

    fun todos(ctx: Context): Set<String> =
        preferencias(ctx).getStringSet("numeros", null).orEmpty().toSet()

    fun estaBloqueado(ctx: Context, numero: String?): Boolean =
        !numero.isNullOrBlank() && clave(numero) in todos(ctx)

    @Synchronized
    fun bloquear(ctx: Context, numero: String) {
        if (numero.isBlank()) return
        preferencias(ctx).edit().putStringSet("numeros", todos(ctx) + clave(numero)).apply()
        Sistema.sincronizar(ctx)
    }

    @Synchronized
    fun desbloquear(ctx: Context, numero: String) {
        preferencias(ctx).edit().putStringSet("numeros", todos(ctx) - clave(numero)).apply()
        Sistema.desbloquear(ctx, numero)
    }
}

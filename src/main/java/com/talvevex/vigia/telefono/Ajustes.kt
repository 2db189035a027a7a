package com.talvevex.vigia.telefono

import android.content.Context

/**
 * Los interruptores de la pestaña Vigía que lee el filtro de llamadas ([FiltroLlamadas]), guardados en
 * las preferencias "ajustes-telefono".
 */
object Ajustes {

    private fun preferencias(ctx: Context) = ctx.getSharedPreferences("ajustes-telefono", Context.MODE_PRIVATE)

    /** Cortar los números sospechosos (tarificación adicional, timo de la llamada perdida); si no, solo avisa. */
    fun cortarSospechosas(ctx: Context): Boolean = preferencias(ctx).getBoolean("cortar_sospechosas", true)

    fun setCortarSospechosas(ctx: Context, v: Boolean) {
        preferencias(ctx).edit().putBoolean("cortar_sospechosas", v).apply()
    }

    /** Cortar los números ocultos. */
    fun cortarOcultos(ctx: Context): Boolean = preferencias(ctx).getBoolean("cortar_ocultos", false)

    fun setCortarOcultos(ctx: Context, v: Boolean) {
        preferencias(ctx).edit().putBoolean("cortar_ocultos", v).apply()
    }

    /** Avisar de los ocultos y extranjeros que no están en la agenda. */
    fun avisarDudosos(ctx: Context): Boolean = preferencias(ctx).getBoolean("avisar_dudosos", true)

    fun setAvisarDudosos(ctx: Context, v: Boolean) {
        preferencias(ctx).edit().putBoolean("avisar_dudosos", v).apply()
    }
}

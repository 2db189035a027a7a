package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.SharedPreferences

// Preferencias de vídeo guardadas en "video_ajustes"; no requieren la UI.
object AjustesVideo {
    /**
     * Every setting shares the "video_ajustes" file; a missing key reads as true.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("video_ajustes", Context.MODE_PRIVATE)

    /** ¿Función "Espera" activada? Por defecto sí. */
    fun espera(ctx: Context): Boolean = prefs(ctx).getBoolean("espera", true)

    /**
     * apply() saves in the background, but later reads in this process already see the new value.
     */
    fun ponerEspera(ctx: Context, si: Boolean) { prefs(ctx).edit().putBoolean("espera", si).apply() }

    /** ¿Capturar en Full HD? Por defecto sí. */
    fun fullHd(ctx: Context): Boolean = prefs(ctx).getBoolean("full_hd", true)

    /** ¿Activar el modo inteligente? Por defecto sí. */
    fun inteligente(ctx: Context): Boolean = prefs(ctx).getBoolean("inteligente", true)
    fun ponerInteligente(ctx: Context, si: Boolean) { prefs(ctx).edit().putBoolean("inteligente", si).apply() }

    fun ponerFullHd(ctx: Context, si: Boolean) { prefs(ctx).edit().putBoolean("full_hd", si).apply() }
}

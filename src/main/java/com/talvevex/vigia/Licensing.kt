package com.talvevex.vigia

import android.content.Context

/**
 * Licencia guardada y decisiones de "que esta desbloqueado".
 * Con ENFORCE=false todo esta abierto.
 */
object Licensing {

    private const val PREFS = "vigia"
    private const val KEY = "license"

    // --- INTERRUPTOR: false = todo abierto | true = cobrar de verdad ---
    const val ENFORCE = false

    /**
     * Stores the raw key as given. It is verified only when it is read back.
     */
    fun save(ctx: Context, key: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, key).apply()

    fun clear(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()

    fun stored(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    /**
     * Re-verifies the stored key on every call, so an expired license stops counting without being
     * cleared.
     */
    fun info(ctx: Context): LicenseInfo? =
        (License.verify(stored(ctx)) as? License.Result.Ok)?.info

    fun active(ctx: Context): Boolean = info(ctx) != null

    /** Funciones de pago. Abiertas mientras no se cobre. */
    fun paidActive(ctx: Context): Boolean = if (ENFORCE) active(ctx) else true
}

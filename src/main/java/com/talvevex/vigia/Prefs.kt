/*
 * Typed getters and setters over the same "vigia" preferences file that Licensing uses, so new
 * keys must not clash with its "license" entry. Set-valued entries are read, copied into a mutable
 * set, extended and written back whole, because the set getStringSet returns must not be modified.
 * Every write uses apply, which stores asynchronously and reports no failure.
 */
package com.talvevex.vigia

import android.content.Context

object Prefs {

    private const val PREFS = "vigia"
    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- PIN de la app ----
    fun pin(ctx: Context): String? = sp(ctx).getString("pin", null)
    fun setPin(ctx: Context, v: String) = sp(ctx).edit().putString("pin", v).apply()

    // ---- Permitir el borrado (desactivado por defecto) ----
    fun allowWipe(ctx: Context): Boolean = sp(ctx).getBoolean("allowWipe", false)
    fun setAllowWipe(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("allowWipe", v).apply()

    // ---- Apps ignoradas (paquetes) ----
    fun ignoredApps(ctx: Context): Set<String> =
        sp(ctx).getStringSet("ignoredApps", emptySet()) ?: emptySet()

    /**
     * Adding a package already present leaves the set unchanged, so duplicates are harmless.
     */
    fun ignoreApp(ctx: Context, pkg: String) {
        val s = ignoredApps(ctx).toMutableSet().apply { add(pkg) }
        sp(ctx).edit().putStringSet("ignoredApps", s).apply()
    }

    // ---- Numeros bloqueados ----
    fun blockedNumbers(ctx: Context): Set<String> =
        sp(ctx).getStringSet("blocked", emptySet()) ?: emptySet()

    /**
     * Numbers are stored exactly as given, so differently formatted forms of one number are
     * separate entries.
     */
    fun blockNumber(ctx: Context, n: String) {
        val s = blockedNumbers(ctx).toMutableSet().apply { add(n) }
        sp(ctx).edit().putStringSet("blocked", s).apply()
    }

    // ---- Apps ya notificadas ----
    fun wasNotified(ctx: Context, pkg: String): Boolean =
        sp(ctx).getStringSet("notifiedApps", emptySet())?.contains(pkg) == true

    fun markNotified(ctx: Context, pkg: String) {
        val s = (sp(ctx).getStringSet("notifiedApps", emptySet()) ?: emptySet())
            .toMutableSet().apply { add(pkg) }
        sp(ctx).edit().putStringSet("notifiedApps", s).apply()
    }

    // ---- Escudo Web (toggle) ----
    fun webShield(ctx: Context): Boolean = sp(ctx).getBoolean("webShield", false)
    fun setWebShield(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("webShield", v).apply()

    // ---- Dominios permitidos por el usuario ----
    fun allowedDomains(ctx: Context): Set<String> =
        sp(ctx).getStringSet("allowedDomains", emptySet()) ?: emptySet()

    /**
     * Domains are stored lowercased, so "Example.COM" is saved as "example.com".
     */
    fun allowDomain(ctx: Context, d: String) {
        val s = allowedDomains(ctx).toMutableSet().apply { add(d.lowercase()) }
        sp(ctx).edit().putStringSet("allowedDomains", s).apply()
    }

    // ---- Pedir el permiso de notificaciones solo UNA vez ----
    fun askedNotif(ctx: Context): Boolean = sp(ctx).getBoolean("askedNotif", false)
    fun setAskedNotif(ctx: Context) = sp(ctx).edit().putBoolean("askedNotif", true).apply()

    // ---- Rate-limit con bloqueo del PIN (brute-force) ----
    fun isPinLocked(ctx: Context): Boolean =
        sp(ctx).getLong("pinLockUntil", 0L) > System.currentTimeMillis()

    /**
     * Removing both keys ends any active lockout immediately and restarts the count from zero.
     */
    fun resetPinFailures(ctx: Context) =
        sp(ctx).edit().remove("pinFails").remove("pinLockUntil").apply()

    /**
     * The fifth consecutive failure sets pinLockUntil to now + 15*60*1000 = 900000 ms and resets
     * the counter to 0, so after the lock expires five more failures are needed to lock again.
     */
    fun recordPinFailure(ctx: Context) {
        val n = sp(ctx).getInt("pinFails", 0) + 1
        val ed = sp(ctx).edit().putInt("pinFails", n)
        if (n >= 5) ed.putLong("pinLockUntil", System.currentTimeMillis() + 15L * 60 * 1000)
            .putInt("pinFails", 0)
        ed.apply()
    }
}

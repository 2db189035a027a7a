package com.talvevex.vigia.correo

import android.content.Context
import org.json.JSONArray

/** Los IBAN que ha dado cada remitente (por dominio, o por correo en el webmail público), en este equipo. */
class IbansMovil(ctx: Context) : AlmacenIbans {
    private val sp = ctx.getSharedPreferences("ibans", Context.MODE_PRIVATE)

    /** Los conocidos, el más reciente al final. */
    override fun de(dominio: String): List<String> = try {
        val a = JSONArray(sp.getString(dominio, "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (_: Exception) { emptyList() }

    @Synchronized
    override fun aprender(dominio: String, ibans: List<String>) {
        val l = (de(dominio) - ibans.toSet() + ibans).takeLast(20)
        sp.edit().putString(dominio, JSONArray(l).toString()).apply()
    }
}

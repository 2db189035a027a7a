package com.talvevex.vigia.correo

import android.app.Activity
import android.content.Context
import com.talvevex.vigia.comun.nube.Copia
import com.talvevex.vigia.nube.Baul
import com.talvevex.vigia.nube.CuentaPluma
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Las cuentas de correo de este móvil, en el orden del usuario: en memoria, guardadas en el
 * equipo (con contraseña y tokens) y, con la cuenta Pluma vinculada, en la copia cifrada del
 * baúl (sin tokens). Las borradas quedan como lápida para que el borrado llegue a los demás equipos.
 */
object Cuentas {

    /** Todas, lápidas incluidas; null hasta que se cargan. */
    @Volatile private var lista: List<Cuenta>? = null
    @Volatile private var app: Context? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("cuentas", Context.MODE_PRIVATE)

    /** Carga las cuentas guardadas; antes de [enMemoria]. */
    fun iniciar(ctx: Context) {
        app = ctx.applicationContext
        lista = null
        cargar(ctx)
    }

    @Synchronized
    private fun cargar(ctx: Context): List<Cuenta> = lista ?: run {
        val a = try { JSONArray(prefs(ctx).getString("lista", "[]")) } catch (_: Exception) { JSONArray() }
        val l = (0 until a.length()).mapNotNull { Cuenta.de(a.getJSONObject(it)) }
        lista = l
        l
    }

    @Synchronized
    private fun escribir(ctx: Context, l: List<Cuenta>) {
        lista = l
        prefs(ctx).edit().putString("lista", JSONArray().also { a -> l.forEach { a.put(it.json()) } }.toString()).apply()
    }

    /** Las cuentas en uso, en el orden del usuario. */
    fun todas(ctx: Context): List<Cuenta> = cargar(ctx).filter { !it.borrada }

    /** La cuenta con ese id tal como está en memoria (con los tokens más recientes). */
    fun enMemoria(id: String): Cuenta? = (lista ?: app?.let { cargar(it) })?.firstOrNull { it.id == id }

    /** Guarda una cuenta nueva (al final) o cambiada (en su sitio), con la hora del cambio. */
    @Synchronized
    fun guardar(ctx: Context, c: Cuenta) {
        val nueva = c.copy(actualizado = System.currentTimeMillis())
        val l = cargar(ctx)
        escribir(ctx, if (l.any { it.id == c.id }) l.map { if (it.id == c.id) nueva else it } else l + nueva)
    }

    /** Borra la cuenta: queda su lápida y se vacía su caché. */
    fun borrar(ctx: Context, c: Cuenta) {
        guardar(ctx, c.copy(borrada = true, contrasena = "", oauthRefresh = "", oauthAccess = ""))
        Buzon.limpiarCache(ctx, c.id)
    }

    /** Sube ([delta] = -1) o baja (+1) una cuenta en la lista. */
    @Synchronized
    fun mover(ctx: Context, c: Cuenta, delta: Int) {
        val l = cargar(ctx).toMutableList()
        val visibles = l.filter { !it.borrada }
        val i = visibles.indexOfFirst { it.id == c.id }
        val otra = visibles.getOrNull(i + delta) ?: return
        val a = l.indexOfFirst { it.id == c.id }
        val b = l.indexOfFirst { it.id == otra.id }
        l[a] = otra; l[b] = visibles[i]
        escribir(ctx, l)
    }

    /** Tokens OAuth renovados: se guardan sin cambiar la hora de la cuenta (no van a la nube). */
    @Synchronized
    fun actualizarTokensOAuth(c: Cuenta) {
        val ctx = app ?: return
        escribir(ctx, cargar(ctx).map {
            if (it.id == c.id) it.copy(oauthAccess = c.oauthAccess, oauthRefresh = c.oauthRefresh, oauthExpira = c.oauthExpira)
            else it
        })
    }

    /**
     * Mezcla las cuentas con la copia del baúl (por id, gana el cambio más reciente; los tokens
     * se quedan en el equipo) y sube la mezcla si cambió. Devuelve cuántas cuentas quedan en uso.
     * Sin cuenta Pluma vinculada, lanza.
     */
    fun sincronizar(ctx: Context): Int {
        val acceso = Baul.acceso(ctx, Copia.CUENTAS)
        repeat(3) {
            val leido = Baul.leer(acceso, Copia.CUENTAS)
            val a = leido.contenido?.optJSONArray("cuentas") ?: JSONArray()
            val remotas = (0 until a.length()).mapNotNull { Cuenta.de(a.getJSONObject(it)) }
            val mezcla = synchronized(this) {
                val locales = cargar(ctx)
                val porId = remotas.associateBy { it.id }
                val m = locales.map { l ->
                    val r = porId[l.id]
                    if (r == null || r.actualizado <= l.actualizado) l
                    else r.copy(oauthRefresh = l.oauthRefresh, oauthAccess = l.oauthAccess, oauthExpira = l.oauthExpira)
                } + remotas.filter { r -> locales.none { it.id == r.id } }
                if (m != locales) escribir(ctx, m)
                m
            }
            fun nube(l: List<Cuenta>) = l.map { it.jsonParaNube().toString() }
            if (leido.contenido != null && nube(mezcla) == nube(remotas)) return mezcla.count { !it.borrada }
            try {
                Baul.guardar(acceso, leido, JSONObject().put("model", Copia.CUENTAS.modelo)
                    .put("cuentas", JSONArray().also { j -> mezcla.forEach { j.put(it.jsonParaNube()) } }))
                return mezcla.count { !it.borrada }
            } catch (_: Baul.Conflicto) { /* otro equipo guardó entre leer y guardar: se vuelve a leer */ }
        }
        throw IOException("Las cuentas han cambiado en otro equipo mientras se guardaban. Prueba otra vez.")
    }

    /**
     * Sincronización en vivo mientras la app está abierta: cada minuto (con la cuenta Pluma
     * vinculada) se mezcla con la nube, y cada cambio de las cuentas llama a [alCambiar].
     * Acaba cuando se cancela la corrutina que la llama.
     */
    suspend fun arrancarSincronizacion(act: Activity, alCambiar: () -> Unit) {
        var vistas = todas(act)
        while (true) {
            if (CuentaPluma.vinculada(act)) runCatching { sincronizar(act) }
            val ahora = todas(act)
            if (ahora != vistas) { vistas = ahora; alCambiar() }
            delay(if (CuentaPluma.vinculada(act)) 60_000L else 2_000L)
        }
    }
}

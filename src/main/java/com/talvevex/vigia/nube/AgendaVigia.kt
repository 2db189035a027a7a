package com.talvevex.vigia.nube

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.nube.Copia
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * La agenda la aporta la nube: se lee de la cuenta Pluma y se guarda en
 * claro en un archivo local de la app para que siga disponible sin red.
 *
 * La agenda del móvil (READ_CONTACTS, opcional) se lee bajo demanda para
 * los autocompletados de correo y se mezcla con la de la nube sin
 * duplicar contactos que ya existan en ambas.
 */
object AgendaVigia {

    private const val CACHE = "agenda-vigia.json"

    @Volatile private var memoria: List<Contacto>? = null

    private fun listaDe(o: JSONObject, campo: String): List<String> {
        val j = o.optJSONArray(campo) ?: return emptyList()
        return List(j.length()) { j.getString(it) }
    }

    private fun deJson(j: JSONObject): List<Contacto> {
        val arr = j.optJSONArray("contactos") ?: return emptyList()
        // Entries that are not objects, or whose name is blank after trimming, are dropped.
        return List(arr.length()) { i ->
            val o = arr.optJSONObject(i) ?: return@List null
            Contacto(
                nombre = o.optString("nombre").trim(),
                telefonos = listaDe(o, "telefonos"),
                correos = listaDe(o, "correos"),
                favorito = o.optBoolean("favorito"))
        }.filterNotNull().filter { it.nombre.isNotEmpty() }
    }

    /** Lee la agenda de la cuenta Pluma, la guarda en claro en el archivo
     *  local (escritura atómica vía archivo temporal) y devuelve cuántos
     *  contactos hay. Sin cuenta Pluma devuelve 0. */
    @Throws(Exception::class)
    fun actualizar(ctx: Context): Int = synchronized(this) {
        val acceso = CuentaPluma.acceso(ctx, Copia.AGENDA) ?: return 0
        // With an account but no stored agenda, an empty agenda is written, so an older local copy
        // is replaced rather than kept.
        val contenido = Baul.leer(acceso, Copia.AGENDA).contenido
            ?: JSONObject().put("model", Copia.AGENDA.modelo).put("contactos", JSONArray())
        // The temporary name is unique per call, and the rename replaces the cache in one step, so
        // a reader never sees a half-written file. If the rename fails, the temporary file is
        // removed, an IOException is thrown, and the previous cache stays as it was.
        val tmp = File(ctx.filesDir, "$CACHE.${UUID.randomUUID()}.tmp")
        val destino = File(ctx.filesDir, CACHE)
        tmp.writeText(contenido.toString())
        if (!tmp.renameTo(destino)) {
            tmp.delete()
            throw IOException("No se pudo guardar la agenda local.")
        }
        memoria = null
        deJson(contenido).size
    }

    private fun nube(ctx: Context): List<Contacto> = try {
        val f = File(ctx.filesDir, CACHE)
        if (f.exists()) deJson(JSONObject(f.readText())) else emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    fun puedeLeerMovil(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Contactos del móvil con teléfonos/correos (un solo query agrupado
     *  por contacto en Kotlin). Sin permiso devuelve lista vacía. */
    private fun movil(ctx: Context): List<Contacto> {
        if (!puedeLeerMovil(ctx)) return emptyList()
        val nombres = HashMap<Long, String>()
        val telefonos = HashMap<Long, MutableList<String>>()
        val correos = HashMap<Long, MutableList<String>>()
        try {
            val cursor = ctx.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY),
                ContactsContract.Data.MIMETYPE + " IN (?,?)",
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE), null)
            cursor?.use {
                while (it.moveToNext()) {
                    val id = it.getLong(0)
                    val dato = it.getString(2)?.trim() ?: continue
                    if (dato.isEmpty()) continue
                    // The name is recorded only from rows that carry a phone or email. A contact
                    // with no usable data, or whose rows all lack a display name, is left out of
                    // the result.
                    it.getString(3)?.let { n -> nombres[id] = n }
                    val destino = if (it.getString(1) ==
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) telefonos
                        else correos
                    destino.getOrPut(id) { mutableListOf() }.add(dato)
                }
            }
        } catch (_: Exception) {
            // Fallo del proveedor de contactos: se devuelve lo leído hasta entonces.
        }
        return nombres.map { (id, n) ->
            Contacto(n.trim(), telefonos[id] ?: emptyList(), correos[id] ?: emptyList())
        }
    }

    /** Nube + móvil, sin duplicar por nombre (se conserva el primer registro,
     *  el de la nube, con teléfonos y correos unidos). Ordenada
     *  favoritos-primero y alfabéticamente. Cacheada en memoria hasta
     *  actualizar/olvidar. */
    fun todos(ctx: Context): List<Contacto> {
        memoria?.let { return it }
        val depurados = LinkedHashMap<String, Contacto>()
        // Cloud entries come first, so on a name clash the cloud record is kept and the phone's
        // numbers and addresses are appended to it.
        for (c in (nube(ctx) + movil(ctx))) {
            // Case and runs of whitespace are ignored, so "Ana  María" and "ana maría" share one
            // key.
            val clave = c.nombre.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
            val previo = depurados[clave]
            // Phones must match exactly to be merged, so "600 111" and "600111" both stay.
            // Addresses ignore case and keep the first spelling seen.
            depurados[clave] = if (previo == null) c else previo.copy(
                telefonos = (previo.telefonos + c.telefonos).distinct(),
                correos = (previo.correos + c.correos).distinctBy { m -> m.lowercase(Locale.ROOT) },
                favorito = previo.favorito || c.favorito)
        }
        return depurados.values.sortedWith(
            compareByDescending<Contacto> { it.favorito }.thenBy { it.nombre.lowercase(Locale.ROOT) })
            .also { memoria = it }
    }

    /** Autocompletado de correo: pares (nombre, correo) cuyo nombre o correo
     *  contiene el texto, máximo [max] sugerencias. Lista vacía con menos
     *  de 2 letras. */
    fun buscarCorreo(ctx: Context, texto: String, max: Int = 6): List<Pair<String, String>> {
        val q = texto.trim().lowercase(Locale.ROOT)
        if (q.length < 2) return emptyList()
        return todos(ctx)
            .flatMap { c -> c.correos.map { c.nombre to it } }
            .filter { (n, m) -> n.lowercase(Locale.ROOT).contains(q) || m.lowercase(Locale.ROOT).contains(q) }
            .take(max)
    }

    /** Correos conocidos en toda la agenda, con el nombre de su contacto. */
    fun correosConocidos(ctx: Context): List<Pair<String, String>> =
        todos(ctx).flatMap { c -> c.correos.map { c.nombre to it.trim().lowercase(Locale.ROOT) } }

    /** Invalida la mezcla en memoria. */
    fun olvidar() { memoria = null }
}

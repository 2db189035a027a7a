package com.talvevex.vigia.calendario

import android.content.Context
import com.talvevex.vigia.comun.nube.Copia
import com.talvevex.vigia.nube.Evento
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Calendario del teléfono, en local, en un único archivo JSON.
 *
 * Solo los eventos no borrados se ven; los borrados se conservan con su marca.
 */
object Almacen {

    private const val ARCHIVO = "calendario.json"

    /**
     * Whole-file cache, null until the first read. It is replaced only after a successful rename,
     * so it matches the file.
     */
    @Volatile private var memoria: List<Evento>? = null

    /** Se avisa de cada cambio. */
    val oyentes = CopyOnWriteArrayList<() -> Unit>()

    @Synchronized
    fun todos(ctx: Context): List<Evento> {
        memoria?.let { return it }
        // A missing file gives an empty calendar. A file that is there but cannot be read is an
        // error, not cached, so no save writes over the events it holds. Entries that Evento.de
        // returns null for are skipped.
        val archivo = File(ctx.filesDir, ARCHIVO)
        val lista = try {
            val arr = JSONObject(archivo.readText()).getJSONArray("eventos")
            (0 until arr.length()).mapNotNull { Evento.de(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            if (archivo.exists()) throw IOException("No se pudo leer el calendario.", e)
            emptyList()
        }
        memoria = lista
        return lista
    }

    /** Lo que se ve. Los borrados quedan en la base, pero no se pintan; un archivo ilegible no enseña nada. */
    fun visibles(ctx: Context): List<Evento> =
        (try { todos(ctx) } catch (_: IOException) { emptyList() }).filter { !it.borrado }

    fun json(l: List<Evento>): JSONObject =
        JSONObject().put("model", Copia.CALENDARIO.modelo)
            .put("eventos", JSONArray().also { a -> l.forEach { a.put(it.json()) } })

    @Synchronized
    fun escribir(ctx: Context, l: List<Evento>) {
        // Writes to a unique temp file and then renames it. An interrupted write leaves the
        // previous file untouched.
        val tmp = File(ctx.filesDir, "$ARCHIVO.${UUID.randomUUID()}.tmp")
        val dst = File(ctx.filesDir, ARCHIVO)
        tmp.writeText(json(l).toString())
        if (!tmp.renameTo(dst)) {
            tmp.delete()
            throw IOException("No se pudo guardar el calendario.")
        }
        memoria = l
        // Listeners run on the writing thread while the lock is still held.
        for (f in oyentes) f()
    }

    /** Crea o edita un evento. */
    fun guardar(ctx: Context, e: Evento) {
        // Reading and writing under one lock stops a concurrent guardar or recibir from losing
        // this change.
        synchronized(Almacen) {
            val anterior = todos(ctx).firstOrNull { it.uid == e.uid }
            // The new timestamp is strictly above both the stored and the incoming one, even if
            // the clock went back: stored 1000, now 900 gives 1001.
            val protegido = anterior?.actualizado ?: 0L
            escribir(ctx, Mezcla.mezclar(todos(ctx).filter { it.uid != e.uid }, listOf(e.copy(
                actualizado = maxOf(System.currentTimeMillis(), protegido + 1, e.actualizado + 1)))))
        }
        // Cada cambio cambia qué avisos quedan programados.
        Alarma.programar(ctx)
        Sincro.pronto(ctx)
    }

    /** Borra: marca el evento y no lo quita, para que la marca viaje. */
    fun borrar(ctx: Context, e: Evento) = guardar(ctx, e.copy(borrado = true))

    /** Mezcla un evento recibido con los que ya hay. */
    fun recibir(ctx: Context, e: Evento) {
        synchronized(Almacen) {
            // Unlike guardar, the received event keeps its own timestamp.
            escribir(ctx, Mezcla.mezclar(todos(ctx), listOf(e)))
        }
        Alarma.programar(ctx)
        Sincro.pronto(ctx)
    }
}

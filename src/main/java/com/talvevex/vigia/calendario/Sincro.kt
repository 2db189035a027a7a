package com.talvevex.vigia.calendario

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.talvevex.vigia.comun.nube.Copia
import com.talvevex.vigia.nube.Baul
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.Evento
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sincronización del calendario con la copia guardada en el baúl: se lee la
 * copia, se mezcla con lo local (Mezcla, última escritura gana) y, si hay
 * cambios, se vuelve a guardar.
 */
object Sincro {

    fun ultimo(ctx: Context): String? = ctx.getSharedPreferences("sincro", Context.MODE_PRIVATE).getString("ultimo", null)

    /** Mezcla el calendario local con la copia y la guarda. Devuelve las citas vigentes. */
    fun sincronizar(ctx: Context): Int {
        val acceso = Baul.acceso(ctx, Copia.CALENDARIO)
        fun leer(): Pair<List<Evento>, Baul.Leido> {
            val leido = Baul.leer(acceso, Copia.CALENDARIO)
            val eventos = leido.contenido?.optJSONArray("eventos")
            // Entries that Evento.de rejects are skipped, not treated as an error.
            val remoto = if (eventos == null) emptyList() else (0 until eventos.length()).mapNotNull { Evento.de(eventos.getJSONObject(it)) }
            return remoto to leido
        }
        // si otro equipo guarda entre leer y guardar, se relee, se mezcla y
        // se reintenta (hasta 3 veces)
        repeat(3) { _ ->
            val (remoto, leido) = leer()
            // Holding the Almacen lock keeps another caller using the same lock from writing
            // between this read and this write.
            val mezcla = synchronized(Almacen) {
                val local = Almacen.todos(ctx)
                val m = Mezcla.mezclar(local, remoto)
                if (m != local) Almacen.escribir(ctx, m)
                m
            }
            // se compara el contenido sin «de», que no se guarda en la copia
            fun solo(l: List<Evento>) = l.map { it.copy(de = "").json().toString() }.sorted()
            // Saving is skipped only if the copy already exists and matches, ignoring «de» and
            // order; a missing copy is always written, even when empty.
            if (leido.contenido != null && solo(mezcla) == solo(remoto)) return apuntar(ctx, mezcla)
            try {
                // «leido» goes with the save so Baul can reject it with Conflicto if the copy
                // changed after it was read.
                Baul.guardar(acceso, leido, Almacen.json(mezcla.map { it.copy(de = "") }))
                return apuntar(ctx, mezcla)
            } catch (_: Baul.Conflicto) { /* alguien escribió entre leer y guardar → releer y reintentar */ }
        }
        // Reached only after three conflicts in a row; each attempt reread and remerged.
        throw IOException("El calendario ha cambiado en otro equipo mientras se guardaba. Prueba otra vez.")
    }

    private fun apuntar(ctx: Context, l: List<Evento>): Int {
        Alarma.programar(ctx)   // todo cambio deja los avisos al día
        // Tombstones are kept in the list but are not counted as appointments.
        val n = l.count { !it.borrado }
        ctx.getSharedPreferences("sincro", Context.MODE_PRIVATE).edit()
            .putString("ultimo", "Calendario al día: $n citas · " +
                SimpleDateFormat("dd/MM HH:mm", Locale("es", "ES")).format(Date()))
            .apply()
        return n
    }

    /**
     * TrabajoSincro uses it to tell the periodic job apart.
     */
    const val TRABAJO = 7501

    /** Trabajo periódico en segundo plano que sincroniza cada hora. */
    fun programar(ctx: Context) {
        val sch = ctx.getSystemService(JobScheduler::class.java) ?: return
        // An already pending periodic job is left as it is, so calling this again does not restart
        // its hour.
        if (sch.getPendingJob(TRABAJO) != null) return
        sch.schedule(JobInfo.Builder(TRABAJO, ComponentName(ctx, TrabajoSincro::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(3_600_000L)
            .setPersisted(true)
            .build())
    }

    /** Sincronización puntual poco después de un cambio local (con red, en
     *  menos de un minuto). Sin efecto si no hay cuenta vinculada. */
    fun pronto(ctx: Context) {
        if (!CuentaPluma.vinculada(ctx)) return
        val sch = ctx.getSystemService(JobScheduler::class.java) ?: return
        // A fixed id means a new call replaces any pending one-off job, so quick bursts of changes
        // end in a single sync.
        sch.schedule(JobInfo.Builder(7502, ComponentName(ctx, TrabajoSincro::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(2_000)
            .setOverrideDeadline(60_000)
            .build())
    }
}

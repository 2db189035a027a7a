package com.talvevex.vigia.calendario

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.talvevex.vigia.nube.Evento
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Cap on how many upcoming reminders are scheduled at once. Later ones get scheduled when one of
 * these fires, because onReceive calls programar again.
 */
private const val MAX = 30

/**
 * Avisos de los eventos: hora del evento menos los minutos de aviso.
 *
 * Se programan localmente y, cada vez que el calendario cambia, se vuelven a
 * programar los siguientes.
 */
class Alarma : BroadcastReceiver() {

    override fun onReceive(ctx: Context, i: Intent) {
        val uid = i.getStringExtra("uid") ?: return
        val evento = Almacen.visibles(ctx).firstOrNull { it.uid == uid } ?: return
        // Una tarea ya hecha no avisa.
        if (evento.esTarea && evento.hecha) return

        val cuando = if (evento.todoElDia) "Hoy, todo el día"
                     else SimpleDateFormat("HH:mm", Locale("es", "ES")).format(Date(evento.inicio))
        // Gives e.g. "10:30 · Sala 2". With no place and no video, the join is only its prefix,
        // and removeSuffix drops it.
        val extra = cuando + listOfNotNull(
            evento.lugar.takeIf { it.isNotEmpty() },
            if (evento.video.isNotEmpty()) "Videollamada cifrada" else null
        ).joinToString(" · ", prefix = " · ").removeSuffix(" · ")

        Avisos.avisar(ctx, Avisos.CITAS, evento, evento.titulo.ifBlank { "(sin título)" }, extra)

        // Vuelve a programar los siguientes avisos.
        programar(ctx)
    }

    companion object {

        /** Cancela todo y vuelve a programar los siguientes avisos. */
        fun programar(ctx: Context) {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            val diario = ctx.getSharedPreferences("alarmas", Context.MODE_PRIVATE)
            // Cancelar los programados antes, que pudo haber eventos borrados o que
            // se movieron.
            for (uid in diario.getStringSet("uids", emptySet())!!) {
                // Cancelling needs an equal PendingIntent. The same uid gives the same data URI
                // and request code, so it matches the one scheduled.
                am.cancel(pendingIntentFor(ctx, uid))
            }

            val ahora = System.currentTimeMillis()
            // A negative aviso means no reminder. The trigger is the start minus aviso minutes:
            // inicio at 10:00 with aviso 15 fires at 9:45 (15 × 60_000 ms earlier). Past trigger
            // times are dropped.
            val proximas = Almacen.visibles(ctx)
                .filter { it.aviso >= 0 && !(it.esTarea && it.hecha) }
                .map { it to (it.inicio - it.aviso * 60_000L) }
                .filter { (_, momento) -> momento > ahora }
                .sortedBy { (_, momento) -> momento }
                .take(MAX)

            for ((evento, momento) in proximas) {
                val pi = pendingIntentFor(ctx, evento.uid)
                // En Android 12 en adelante el despertar exacto hay que pedirlo en
                // los ajustes; si no está, se pide con margen.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, momento, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, momento, pi)
                }
            }

            // Stores exactly what was scheduled, so the next call can cancel it even if those
            // events were later deleted or moved.
            diario.edit().putStringSet("uids", proximas.map { it.first.uid }.toSet()).apply()
        }

        /**
         * The data URI keeps each uid's intent distinct even when two uids share a hashCode
         * request code.
         */
        private fun pendingIntentFor(ctx: Context, uid: String): PendingIntent =
            PendingIntent.getBroadcast(
                ctx, uid.hashCode(),
                Intent(ctx, Alarma::class.java)
                    .setData(Uri.parse("vigia-calendario:$uid"))
                    .putExtra("uid", uid),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}

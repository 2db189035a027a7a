package com.talvevex.vigia.mensajes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

// Mensajes programados: se guardan en preferencias y se mandan con una
// alarma cuando llega su hora.
object Programados {

    class Programado(
        val id: Long,
        val direccion: String,
        val texto: String,
        val cuando: Long,
    )

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("programados", Context.MODE_PRIVATE)

    fun todos(ctx: Context): List<Programado> = try {
        val a = JSONArray(prefs(ctx).getString("lista", "[]") ?: "[]")
        (0 until a.length()).map { a.getJSONObject(it) }
            .map { Programado(it.getLong("id"), it.getString("d"), it.getString("t"), it.getLong("c")) }
    } catch (_: Exception) {
        // A single malformed entry empties the whole list, so every scheduled message is hidden,
        // not just the bad one.
        emptyList()
    }

    /** Los programados para una dirección, por orden de hora. */
    fun de(ctx: Context, direccion: String): List<Programado> =
        todos(ctx).filter { it.direccion == direccion }.sortedBy { it.cuando }

    private fun guardar(ctx: Context, l: List<Programado>) {
        val a = JSONArray()
        l.forEach {
            a.put(JSONObject().put("id", it.id).put("d", it.direccion).put("t", it.texto).put("c", it.cuando))
        }
        prefs(ctx).edit().putString("lista", a.toString()).apply()
        programarAlarma(ctx)
        Extras.cambios++
    }

    fun anadir(ctx: Context, direccion: String, texto: String, cuando: Long) {
        // The id is the creation time in milliseconds, so two adds in the same millisecond share
        // an id and quitar removes both.
        guardar(ctx, todos(ctx) + Programado(System.currentTimeMillis(), direccion, texto, cuando))
    }

    fun quitar(ctx: Context, id: Long) {
        guardar(ctx, todos(ctx).filterNot { it.id == id })
    }

    // deja armada una alarma para el siguiente envío pendiente, o la quita si no hay
    private fun programarAlarma(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // The same request code and intent each time, so this replaces the one alarm instead of
        // adding another.
        val pi = PendingIntent.getBroadcast(
            ctx, 8, Intent(ctx, EnviarProgramado::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val proximo = todos(ctx).minOfOrNull { it.cuando }
        if (proximo != null) {
            // alarma exacta si el sistema la permite; si no, “aproximada”
            val exacto = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
            if (exacto) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, proximo, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, proximo, pi)
        } else am.cancel(pi)
    }

    /** Manda los que ya tocan (o tocan en menos de 30 s). */
    fun enviarPendientes(ctx: Context) {
        val ahora = System.currentTimeMillis()
        // The 30 s margin sends messages due just after the alarm now, rather than arming another
        // alarm for them.
        val (yaTocan, despues) = todos(ctx).partition { it.cuando <= ahora + 30_000 }
        if (yaTocan.isEmpty()) {
            programarAlarma(ctx)
            return
        }
        // The list is saved before sending, so a crash mid-loop drops the remaining messages
        // instead of sending them twice.
        guardar(ctx, despues)   // guardar ya rearma la alarma con el siguiente
        for (m in yaTocan) {
            // Sms.enviar is only tried when ViaVigia.enviar returns false.
            val ok = ViaVigia.enviar(ctx, m.direccion, m.texto) || Sms.enviar(ctx, m.direccion, m.texto)
            if (!ok) AvisosSms.fallo(ctx)
        }
    }
}

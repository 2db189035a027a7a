package com.talvevex.vigia.mensajes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony

import androidx.compose.runtime.mutableIntStateOf

import org.json.JSONArray
import org.json.JSONObject

/**
 * Las cosillas que hacen que la mensajeria se sienta viva:
 *
 * - Ticks de "entregado" y "leido" debajo de cada mensaje propio.
 * - "Escribiendo..." mientras el otro teclea.
 * - Borrar un mensaje para los dos, no solo aqui.
 * - Mensajes de vida corta: llegan y se van a su cuenta.
 *
 * Los acuses y ordenes viajan como mensajes de control a traves de ViaVigia.
 */
object Extras {

    // Lo que se acusa de vuelta: 2 entregado, 3 leido.
    const val ENTREGADO = 2
    const val LEIDO = 3
    /**
     * ENVIADO is below both ack values, so any valid ack raises it.
     */
    const val ENVIADO = 1  // por defecto; se sube cuando llega el acuse.

    // Contador que se sube en cada cambio para que la interfaz se vuelva a pintar.
    private val cambiosEstado = mutableIntStateOf(0)
    /**
     * Backed by Compose state, so reading it in a composable triggers a repaint on change.
     */
    var cambios: Int
        get() = cambiosEstado.intValue
        set(v) { cambiosEstado.intValue = v }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("cifrados", Context.MODE_PRIVATE)

    /**
     * Keys use the last nine digits, so "+34 600 111 222" and "600111222" both give "600111222";
     * text with no digits falls back to trimmed lowercase.
     */
    private fun clave(numero: String) =
        numero.filter { it.isDigit() }.takeLast(9).ifEmpty { numero.trim().lowercase() }

    private var ultimoAviso = 0L

    // ========== Ajustes ==========

    fun confirmaciones(ctx: Context) =
        prefs(ctx).getBoolean("ajuste_confirmaciones", true)

    fun ponerConfirmaciones(ctx: Context, si: Boolean) {
        prefs(ctx).edit().putBoolean("ajuste_confirmaciones", si).apply()
        cambios++
    }

    // ========== Memoria de enviados: fila local y id del mensaje ==========

    /** Guarda la relacion entre fila local, id del mensaje y numero. */
    fun recordar(ctx: Context, fila: String, mid: String, numero: String, mio: Boolean) {
        val e = prefs(ctx).edit()
            .putString("mid_$fila", mid)
            .putString("fila_$mid", fila)
            .putString("dir_$mid", clave(numero))
        // Only own messages get a state; received ones stay at 0, which the "borrar" branch relies
        // on.
        if (mio) e.putInt("est_$fila", ENVIADO)
        e.apply()
    }

    fun mid(ctx: Context, fila: String): String? = prefs(ctx).getString("mid_$fila", null)

    fun estado(ctx: Context, fila: String): Int = prefs(ctx).getInt("est_$fila", 0)

    // ========== Enviar un acuse o una accion ==========

    private fun control(ctx: Context, numero: String, k: String, d: JSONObject): Boolean =
        try {
            val r = ctx.contentResolver.call(
                ViaVigia.mensajeriaUri(ctx), "control", numero,
                Bundle().apply {
                    putString("k", k)
                    putString("datos", d.toString())
                })
            // A null result or any exception counts as not sent.
            r?.getBoolean("ok") == true
        } catch (_: Exception) { false }

    /** Acusa al otro lado que el mensaje ha llegado. */
    fun acusarEntregado(ctx: Context, numero: String, mid: String) {
        if (!confirmaciones(ctx)) return
        Thread {
            control(ctx, numero, "acuse", JSONObject().put("e", ENTREGADO)
                .put("m", JSONArray().put(mid)))
        }.start()
    }

    fun acusarLeidos(ctx: Context, numero: String, filas: List<String>) {
        if (!confirmaciones(ctx)) return
        val prefs = prefs(ctx)
        // Un mid ya acusado leido (flag leido_MID) no se vuelve a mandar; el
        // flag se guarda en las preferencias.
        val ids = filas.mapNotNull { fila ->
            val id = mid(ctx, fila) ?: return@mapNotNull null
            val yaLeido = prefs.getBoolean("leido_$id", false)
            if (yaLeido) null else id
        }
        if (ids.isEmpty()) return
        // Flags are saved before sending, so a failed send is not retried.
        prefs.edit().also { e -> ids.forEach { e.putBoolean("leido_$it", true) } }.apply()
        Thread {
            control(ctx, numero, "acuse", JSONObject().put("e", LEIDO)
                .put("m", JSONArray(ids)))
        }.start()
    }

    // ========== Escribiendo ==========

    private val escribe = HashMap<String, Long>()   // numero -> hasta cuando

    fun escribiendo(numero: String): Boolean =
        synchronized(escribe) { (escribe[clave(numero)] ?: 0L) > System.currentTimeMillis() }

    /** Mientras se teclea, como mucho un aviso cada pocos segundos. */
    fun avisarQueEscribo(ctx: Context, numero: String) {
        if (!confirmaciones(ctx)) return
        val ahora = System.currentTimeMillis()
        // The 4000 ms throttle is shared across all numbers, not kept per number.
        if (ahora - ultimoAviso < 4000) return
        ultimoAviso = ahora
        Thread { control(ctx, numero, "escribiendo", JSONObject()) }.start()
    }

    /** Borra el mensaje aqui y pide al otro lado que lo borre tambien. */
    fun borrarParaLosDos(ctx: Context, numero: String, fila: String): Boolean {
        // Without a recorded mid, nothing is deleted here or sent.
        val mid = mid(ctx, fila) ?: return false
        Thread {
            control(ctx, numero, "borrar", JSONObject().put("m", JSONArray().put(mid)))
        }.start()
        borrarFila(ctx, fila)
        return true
    }

    private fun borrarFila(ctx: Context, fila: String) {
        // The first character picks the table ("m" for MMS, anything else for SMS) and the rest is
        // the row id, so "m42" deletes MMS row 42.
        val id = fila.drop(1).toLongOrNull() ?: return
        val base = if (fila.startsWith("m")) Telephony.Mms.CONTENT_URI else Telephony.Sms.CONTENT_URI
        try {
            ctx.contentResolver.delete(Uri.withAppendedPath(base, id.toString()), null, null)
        } catch (_: Exception) {}
        // The repaint counter is bumped even when the delete fails.
        cambios++
    }

    // ========== Mensajes temporales ==========

    val OPCIONES: List<Pair<Long, String>> = listOf(
        0L to "Desactivado",
        3600L to "1 hora",
        86400L to "1 d\u00eda",
        604800L to "1 semana"
    )

    fun temporal(ctx: Context, numero: String): Long =
        prefs(ctx).getLong("temp_" + clave(numero), 0L)

    fun ponerTemporal(ctx: Context, numero: String, seg: Long) {
        prefs(ctx).edit().putLong("temp_" + clave(numero), seg).apply()
        cambios++
    }

    fun caducara(ctx: Context, fila: String, seg: Long) {
        if (seg <= 0) return
        // seg is in seconds and the expiry in milliseconds: 3600 becomes now plus 3,600,000.
        val cuando = System.currentTimeMillis() + seg * 1000
        prefs(ctx).edit().putLong("cad_$fila", cuando).apply()
        programar(ctx)
    }

    fun caducaEn(ctx: Context, fila: String): Long = prefs(ctx).getLong("cad_$fila", 0L)

    /** Borra lo caducado y vuelve a poner la alarma para el siguiente lote. */
    fun limpiar(ctx: Context) {
        val prefs = prefs(ctx)
        val ahora = System.currentTimeMillis()
        // Only Long entries at or before now count; others are left alone.
        val caducados = prefs.all.filter { it.key.startsWith("cad_") && it.value.let { v -> v is Long && v <= ahora } }.keys
        if (caducados.isEmpty()) return
        val e = prefs.edit()
        caducados.forEach { clave ->
            borrarFila(ctx, clave.removePrefix("cad_"))
            e.remove(clave)
        }
        e.apply()
        // apply() updates the in-memory map at once, so the removed keys are already gone here.
        programar(ctx)
    }

    private fun programar(ctx: Context) {
        // With no pending expiry, no alarm is set.
        val proximo = prefs(ctx).all.filter { it.key.startsWith("cad_") }.values
            .mapNotNull { it as? Long }.minOrNull() ?: return
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Request code 7 and the same intent give one shared alarm, rescheduled to one second
        // after the earliest expiry, so that entry compares as due.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, proximo + 1000,
            PendingIntent.getBroadcast(ctx, 7, Intent(ctx, Caducar::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    // ========== Lo que llega por el conducto ==========

    fun alRecibirControl(ctx: Context, numero: String, k: String, d: JSONObject) {
        val prefs = prefs(ctx)
        val mids = d.optJSONArray("m")?.let { a ->
            (0 until minOf(a.length(), 200)).map { a.optString(it) }
        } ?: emptyList()

        when (k) {
            "escribiendo" -> {
                // The typing mark lasts 6000 ms; the bump 500 ms later repaints after it has
                // expired.
                synchronized(escribe) { escribe[clave(numero)] = System.currentTimeMillis() + 6000 }
                cambios++
                // Tambien cuando se apague el aviso, para que el "Escribiendo..." desaparezca.
                Handler(Looper.getMainLooper())
                    .postDelayed({ cambios++ }, 6500)
            }
            "acuse" -> {
                val estado = d.optInt("e")
                // A missing "e" reads as 0 and is ignored, like any other value.
                if (estado !in listOf(ENTREGADO, LEIDO)) return
                val e = prefs.edit()
                for (mid in mids) {
                    // An ack counts only if the mid was recorded against the same number key.
                    if (prefs.getString("dir_$mid", null) != clave(numero)) continue
                    val fila = prefs.getString("fila_$mid", null) ?: continue
                    // Solo se sube, nunca se baja (y leido incluye entregado).
                    if (prefs.getInt("est_$fila", 0) < estado) {
                        e.putInt("est_$fila", estado)
                    }
                }
                e.apply()
                cambios++
            }
            "borrar" -> {
                // Solo se cumple si la orden viene del mismo numero con el que
                // se guardo el mensaje.
                for (mid in mids) {
                    if (prefs.getString("dir_$mid", null) != clave(numero)) continue
                    val fila = prefs.getString("fila_$mid", null) ?: continue
                    // Los mensajes propios tienen estado; solo se borran los
                    // que no lo tienen.
                    if (prefs.getInt("est_$fila", 0) != 0) continue
                    borrarFila(ctx, fila)
                }
            }
        }
    }
}

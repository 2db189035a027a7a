/*
 * Handles a broadcast that carries a number and a text, and on its own thread either saves it as
 * sent or stores it as received and posts a notice. The order of the checks matters. Texts marked
 * as sent from the PC are saved first. Then blocked senders are dropped. Group messages go through
 * Grupos. Texts starting with ArchivosVigia.MARCA are decoded into a body and attachments.
 * Anything else is plain text. Vigilante gives single messages a level for AvisosSms.nuevo.
 */
package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Bloqueados
import org.json.JSONObject

/**
 * Recibe los mensajes de Vía Vigía como broadcast, los guarda y avisa.
 * Corre en una hebra propia porque toca el proveedor.
 */
class CifradoRecibido : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "com.talvevex.vigia.mensajes.CIFRADO_RECIBIDO") return
        val numero = intent.getStringExtra("numero") ?: return
        val texto = intent.getStringExtra("texto") ?: return
        val fecha = intent.getLongExtra("fecha", System.currentTimeMillis())
        val mid = intent.getStringExtra("mid")
        // Clamped to between 0 and 2,592,000: a missing or negative value becomes 0, and 3,000,000
        // becomes 2,592,000.
        val caduca = intent.getLongExtra("caduca", 0L).coerceIn(0L, 30L * 86400L)
        // The receiver stays alive while the thread works; the finally block releases it on every
        // return@Thread and on exceptions.
        val pendiente = goAsync()
        Thread {
            try {
                // This check runs before the block check, so outgoing texts are saved even for
                // blocked numbers.
                if (intent.getBooleanExtra("saliente", false)) {
                    // Lo enviado desde el PC se guarda como propio; los adjuntos no.
                    if (!texto.startsWith(ArchivosVigia.MARCA))
                        ViaVigia.guardarEnviadoDesdePc(ctx, numero, texto, fecha, mid, caduca)
                    return@Thread
                }
                if (Bloqueados.estaBloqueado(ctx, numero)) return@Thread

                // Un mensaje de grupo trae las señas del grupo en `grupo`.
                val grupoJson = intent.getStringExtra("grupo")
                if (grupoJson != null) {
                    // Group data that isn't valid JSON drops the message without saving or
                    // notifying.
                    val conjunto = try { JSONObject(grupoJson) } catch (e: Exception) { null }
                        ?: return@Thread
                    // If the attachment text cannot be decoded, the message is dropped; plain text
                    // becomes a pair with no attachments.
                    val proc = if (texto.startsWith(ArchivosVigia.MARCA))
                        (ArchivosVigia.decodificar(texto) ?: return@Thread)
                    else texto to emptyList<ArchivosVigia.Archivo>()
                    val cuerpo = proc.first
                    val adjuntos = proc.second
                    val yo = intent.getStringExtra("yo")
                    // A missing yo is passed as an empty string, and a null result ends without a
                    // notice.
                    val recibido = Grupos.recibido(ctx, numero, conjunto, yo ?: "", cuerpo, adjuntos, fecha)
                        ?: return@Thread
                    val hilo = recibido.first
                    val nombreGrupo = recibido.second

                    val autor = Agenda.nombre(ctx, numero) ?: numero
                    // Whichever of the attachment summary and the body is null or blank is
                    // skipped, so the preview may be just one of them.
                    val previa = listOfNotNull(Mms.resumenAdjuntos(adjuntos.map { it.tipo }), cuerpo.ifBlank { null })
                        .joinToString(" ")
                    // The group address keys the spam check, and the null level means group
                    // messages never use the scam channel.
                    AvisosSms.nuevo(ctx, hilo, Grupos.PREFIJO + conjunto.optString("id"),
                        "🔒 $autor: $previa", null, "👥 $nombreGrupo")
                    return@Thread
                }

                // Mensaje con adjuntos.
                if (texto.startsWith(ArchivosVigia.MARCA)) {
                    val proc = ArchivosVigia.decodificar(texto) ?: return@Thread
                    val cuerpo = proc.first
                    val adjuntos = proc.second
                    val par = ViaVigia.guardarArchivos(ctx, numero, cuerpo, adjuntos,
                        fecha, mid, caduca)
                    val hilo = par.first
                    val titulo = par.second
                    // Solo se revisa el texto si lo hay.
                    val nivel = if (cuerpo.isNotBlank()) Vigilante.revisar(ctx, "vigia", numero, cuerpo, false, hilo) else null
                    AvisosSms.nuevo(ctx, hilo, numero, "🔒 $titulo", nivel)
                    return@Thread
                }

                val hilo = ViaVigia.guardarRecibido(ctx, numero, texto, fecha, mid, caduca)
                // Vigilante decide el nivel de aviso del mensaje.
                val nivel = Vigilante.revisar(ctx, "vigia", numero, texto, false, hilo)
                AvisosSms.nuevo(ctx, hilo, numero, "🔒 $texto", nivel)
            } finally {
                pendiente.finish()
            }
        }.start()
    }
}

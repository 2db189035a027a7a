/*
 * Receives an event as JSON plus a list of recipients, then mails them a plain-text summary with
 * the event attached as iCalendar, using method REQUEST or CANCEL. The sending account is chosen
 * before the work starts. If there is none, the user is notified at once. Otherwise goAsync keeps
 * the broadcast alive while a background thread builds the text, calls Buzon.enviar and reports
 * success or failure under the same notice id.
 */
package com.talvevex.vigia.correo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talvevex.vigia.nube.Evento
import com.talvevex.vigia.nube.Ics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Manda la invitación (o la cancelación) por correo a los invitados
 * que tienen dirección, con el evento en iCalendar, desde una de las
 * cuentas de correo. El envío va en un hilo aparte con goAsync.
 */
class InvitarPorCorreo : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val json = try {
            // A missing extra or unparsable JSON ends the broadcast silently, with no notice.
            JSONObject(intent.getStringExtra("evento") ?: return)
        } catch (e: Exception) { return }
        val evento = Evento.de(json) ?: return
        // Only entries containing '@' are kept, and at most the first 50 of them.
        val dest = (intent.getStringArrayListExtra("correos") ?: emptyList())
            .filter { '@' in it }.take(50)
        if (dest.isEmpty()) return
        // The id depends only on the event uid, so every notice about one event uses the same id.
        val aviso = evento.uid.hashCode() xor 0x5555

        // La cuenta del organizador si la hay; si no, la primera.
        val cuentas = Cuentas.todas(ctx)
        // The organizer's address is compared ignoring case. If no account matches, the first
        // account is used.
        val cuenta = cuentas.firstOrNull {
            it.correo.equals(evento.organizador, ignoreCase = true)
        } ?: cuentas.firstOrNull()
        if (cuenta == null) {
            Avisos.avisar(ctx, aviso, "nuevo",
                "No se ha podido mandar la invitación",
                "Añade primero una cuenta en Vigía Correo para enviar invitaciones por correo.")
            return
        }

        // p.finish must run on every path, which is why it sits in the finally block. Without it
        // the pending broadcast result is never completed.
        val p = goAsync()
        Thread {
            try {
                val fecha = SimpleDateFormat("EEEE d 'de' MMMM, HH:mm", Locale("es", "ES"))
                val fechaDia = SimpleDateFormat("EEEE d 'de' MMMM", Locale("es", "ES"))
                val texto = buildString {
                    if (evento.borrado) append("Se ha cancelado «${evento.titulo}».\n\n")
                    else append("Te invito a «${evento.titulo}».\n\n")
                    append(if (evento.todoElDia) fechaDia.format(Date(evento.inicio)) + " (todo el día)"
                        else fecha.format(Date(evento.inicio)))
                    append('\n')
                    if (evento.lugar.isNotEmpty()) append("Lugar: ${evento.lugar}\n")
                    // Las cancelaciones no llevan enlace de videollamada.
                    if (!evento.borrado && evento.video.isNotEmpty())
                        append("\nVideollamada cifrada de Vigía: ${evento.video}\n" +
                            "(El enlace lleva la clave detrás de «#»: no la reenvíes a quien no deba entrar.)\n")
                    if (evento.notas.isNotEmpty()) append("\n${evento.notas}\n")
                }
                val asunto = if (evento.borrado) "Cancelada: ${evento.titulo}"
                             else "Invitación: ${evento.titulo}"
                // An event with an empty organizer gets the sending account's address in the
                // iCalendar data, and a deleted event is sent as CANCEL.
                Buzon.enviar(
                    cuenta, dest, emptyList(), asunto, texto, null,
                    Ics.escribir(
                        evento.copy(organizador = evento.organizador.ifEmpty { cuenta.correo }),
                        if (evento.borrado) "CANCEL" else "REQUEST"))
                Avisos.avisar(ctx, aviso, "nuevo",
                    if (evento.borrado) "Cancelación enviada" else "Invitación enviada",
                    "«${evento.titulo}» a ${dest.size} por correo desde ${cuenta.correo}.")
            } catch (e: Exception) {
                // Any exception, whether from building the attachment or from sending, ends up as
                // a failure notice with text from mensajeError.
                Avisos.avisar(ctx, aviso, "nuevo",
                    "No se ha podido mandar la invitación", mensajeError(e))
            } finally {
                p.finish()
            }
        }.start()
    }
}

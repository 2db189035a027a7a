/*
 * Handles each incoming SMS in two stages. It first tries to read a remote anti-theft command made
 * of three words: the keyword, an action and the PIN. If the message is consumed as a command,
 * processing stops there. Otherwise, and only with an active paid licence, it pulls links out of
 * the body and checks them on a worker thread with Reputation. The first suspicious link is
 * recorded in Detections and raises a notification.
 */
package com.talvevex.vigia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * Recibe los SMS y:
 *  - Interpreta comandos del modo ANTIROBO (con PIN) desde cualquier telefono.
 *  - Analiza los enlaces del SMS y avisa si alguno es sospechoso.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // A multipart SMS arrives as several parts, which are joined in order. A part with a null
        // body adds nothing.
        val body = messages.joinToString("") { it.messageBody ?: "" }
        val from = messages.firstOrNull()?.originatingAddress ?: "desconocido"

        // Comandos remotos (siempre activos si hay PIN configurado).
        if (handleCommand(context, from, body)) return

        // El analisis de enlaces es Premium.
        if (!Licensing.paidActive(context)) return
        val urls = Reputation.findUrls(body)
        if (urls.isEmpty()) return

        // goAsync keeps the broadcast alive after onReceive returns, and the finally block
        // releases it even if a check throws.
        val pending = goAsync()
        val ctx = context.applicationContext
        thread(name = "vigia-sms") {
            try {
                // Refreshes the local feed before any checkUrl call so that feed domains are
                // included.
                Reputation.ensureLoaded(ctx)
                for (u in urls) {
                    val (bad, reason) = Reputation.checkUrl(u)
                    if (bad) {
                        Detections.add(ctx, "sms", from, "$reason: $u")
                        // The notification id is 2000 plus the low 16 bits of the link's hash. For
                        // example, hash 0x12345678 keeps 0x5678 (22136) and gives 24136, so the
                        // same link reuses its id.
                        Notifier.warn(
                            ctx,
                            "SMS con enlace sospechoso",
                            "$from: $reason  $u",
                            2000 + (u.hashCode() and 0xFFFF),
                        )
                        // Only the first suspicious link is reported.
                        break
                    }
                }
            } finally {
                pending.finish()
            }
        }
    }

    private fun handleCommand(context: Context, from: String, body: String): Boolean {
        // Splitting on spaces and dropping blanks turns "VIGIA  ALARMA 1234" into [VIGIA, ALARMA,
        // 1234]. Words after the PIN are ignored.
        val parts = body.trim().split(" ").filter { it.isNotBlank() }
        if (parts.size < 3 || !parts[0].equals("VIGIA", ignoreCase = true)) return false
        // Returning true swallows the message, so it is never analysed for links.
        if (Prefs.isPinLocked(context)) return true  // PIN bloqueado: el comando VIGIA se consume sin procesarlo

        val expectedRaw = Prefs.pin(context)
        // A stored PIN shorter than 4 characters counts as unset.
        val expected = if (expectedRaw != null && expectedRaw.length >= 4) expectedRaw else null
        if (expected == null) return false
        val given = parts[2]
        if (!MessageDigest.isEqual(given.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))) {
            Prefs.recordPinFailure(context)
            // A wrong PIN is recorded as a failure and the message falls through to link analysis.
            return false
        }
        Prefs.resetPinFailures(context)

        when (parts[1].uppercase()) {
            "LOCALIZAR" -> {
                val loc = AntiTheft.lastLocation(context)
                val msg = if (loc != null) "Vigia: ${AntiTheft.mapsLink(loc)}" else "Vigia: sin ubicacion disponible"
                AntiTheft.replySms(context, from, msg)
            }
            "ALARMA" -> {
                AntiTheft.alarm(context, true)
                AntiTheft.replySms(context, from, "Vigia: alarma activada")
            }
            "BLOQUEAR" -> {
                val ok = AntiTheft.lock(context)
                AntiTheft.replySms(
                    context, from,
                    if (ok) "Vigia: equipo bloqueado" else "Vigia: activa el administrador de dispositivo",
                )
            }
            "BORRAR" -> {
                if (Prefs.allowWipe(context)) {
                    // The reply is sent before the wipe starts.
                    AntiTheft.replySms(context, from, "Vigia: borrando el equipo")
                    AntiTheft.wipe(context)
                } else {
                    AntiTheft.replySms(context, from, "Vigia: el borrado remoto esta desactivado")
                }
            }
            else -> return false
        }
        return true
    }
}

/*
 * Watches notifications posted by other apps. Each one first goes to LectorAvisos, even without a
 * licence. Only when Licensing.paidActive is true are its title, text and big text joined and
 * searched for URLs with Reputation.findUrls. Those URLs are checked on a background thread. The
 * first URL that Reputation.checkUrl flags is recorded in Detections and raised through Notifier,
 * and the remaining URLs are then skipped.
 */
package com.talvevex.vigia

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.talvevex.vigia.mensajes.LectorAvisos
import kotlin.concurrent.thread

/**
 * Escucha las notificaciones del teléfono y avisa si alguna contiene un enlace
 * marcado como malware o phishing.
 *
 * El análisis de enlaces solo funciona con la licencia de pago activa.
 */
class VigiaNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return // ignora Vigía

        // (0) Lector de avisos: se ejecuta siempre, también sin licencia. Sus errores no
        // deben impedir el análisis de enlaces.
        try { LectorAvisos.procesar(this, sbn) } catch (_: Exception) { /* defensa */ }

        // (1) Análisis de enlaces en notificaciones: solo con la licencia de pago activa.
        if (!Licensing.paidActive(this)) return
        val n = sbn.notification ?: return
        val extras = n.extras ?: return
        // Missing extras become empty strings, and a space separates each part, so a URL at the
        // end of the title cannot merge with the start of the text.
        val text = buildString {
            append(extras.getCharSequence(android.app.Notification.EXTRA_TITLE) ?: "").append(' ')
            append(extras.getCharSequence(android.app.Notification.EXTRA_TEXT) ?: "").append(' ')
            append(extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT) ?: "")
        }
        val urls = Reputation.findUrls(text)
        if (urls.isEmpty()) return
        val from = sbn.packageName
        val app = applicationContext
        // Loading the reputation data and checking URLs runs off the listener callback.
        // applicationContext is captured so the thread does not hold the service itself.
        thread(name = "vigia-notif") {
            Reputation.ensureLoaded(app)
            for (u in urls) {
                val (bad, reason) = Reputation.checkUrl(u)
                if (bad) {
                    Detections.add(app, "enlace", from, "$reason: $u")
                    // The id is 3000 plus the low 16 bits of the URL's hash, so it falls between
                    // 3000 and 68535, and the same URL always maps to the same id.
                    Notifier.warn(app, "Enlace sospechoso detectado",
                        "$reason  $u", 3000 + (u.hashCode() and 0xffff))
                    break
                }
            }
        }
    }
}

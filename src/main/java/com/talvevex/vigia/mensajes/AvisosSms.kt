package com.talvevex.vigia.mensajes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Avisos
import com.talvevex.vigia.comun.Spam

/**
 * Las notificaciones de mensajes: una por hilo.
 * El botón Responder contesta ahí mismo sin abrir la app.
 */
object AvisosSms {

    private const val CANAL = "vigia_sms"
    private const val CANAL_ESTAFA = "vigia_sms_estafa"
    // Clave del campo de la respuesta rápida.
    const val CLAVE_TEXTO = "texto"

    /** DOS canales: el de los mensajes normales y el de las estafas, que vibra. */
    private fun canales(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!

        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL, "Mensajes", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "SMS nuevos" }
            )
        }
        if (nm.getNotificationChannel(CANAL_ESTAFA) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL_ESTAFA, "Mensajes de estafa", NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        description = "SMS que son una estafa o lo parecen"
                        enableVibration(true)
                        vibrationPattern = longArrayOf(0, 500, 200, 500)  // 2 toques
                    }
            )
        }
    }

    /** Al tocar la notificación se abre el chat de ESE hilo. */
    private fun abrirChat(ctx: Context, hilo: Long, de: String): Intent =
        Intent(ctx, MainActivity::class.java)
            .putExtra("hilo", hilo)
            .putExtra("direccion", de)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Muestra (o sustituye) el aviso de un hilo. */
    fun nuevo(ctx: Context, hilo: Long, de: String, texto: String, nivel: String?, titulo: String? = null) {
        if (!Avisos.puede(ctx)) return

        // El spam marcado no avisa, salvo que traiga un nivel de estafa.
        if (Spam.marcaDe(ctx, de) != null && nivel == null) return

        canales(ctx)
        val nombre = titulo ?: Agenda.nombre(ctx, de) ?: de

        // id estable por hilo: cada mensaje nuevo sustituye al anterior del mismo hilo.
        val id = idDe(hilo)
        val abrir = PendingIntent.getActivity(ctx, id, abrirChat(ctx, hilo, de),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val aviso = if (nivel == "estafa" || nivel == "sospechoso") {
            // El aviso de estafa va por su propio canal y no trae botones de leer ni responder.
            // Con los avisos ocultos tampoco enseña ni el remitente ni el texto.
            val ocultar = Bloqueo.avisosOcultos(ctx)
            val tituloEstafa = (if (nivel=="estafa") "⚠ Estafa casi segura · " else "⚠ Cuidado, parece una estafa · ") +
                (if (ocultar) "Vigía Mensajes" else nombre)
            NotificationCompat.Builder(ctx, CANAL_ESTAFA)
                .setSmallIcon(com.talvevex.vigia.comun.R.drawable.ic_aviso)
                .setContentTitle(tituloEstafa)
                .setContentText("No pulses enlaces ni contestes. Toca para ver por qué.")
                .setStyle(NotificationCompat.BigTextStyle().bigText("No pulses enlaces ni contestes. Toca para ver por qué." +
                    (if (ocultar) "" else "\n\n$texto")))
                .setColor(if (nivel=="estafa") (0xFFD32F2F.toInt()) else (0xFFF9A825.toInt()))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        } else {
        // El "leído" y "responder" los gestiona AccionAviso.
        val marcar = PendingIntent.getBroadcast(
            ctx, id + 1,
            Intent(ctx, AccionAviso::class.java)
                .setAction(AccionAviso.LEIDO)
                .putExtra(AccionAviso.HILO, hilo),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // El texto escrito en la respuesta rápida entra por aquí.
        val entrada = RemoteInput.Builder(CLAVE_TEXTO).setLabel("Escribe tu respuesta").build()
        val responder = PendingIntent.getBroadcast(
            ctx, id + 2,
            Intent(ctx, AccionAviso::class.java)
                .setAction(AccionAviso.RESPONDER)
                .putExtra(AccionAviso.HILO, hilo)
                .putExtra(AccionAviso.DIRECCION, de),
            // MUTABLE: el sistema necesita escribir la respuesta en este Intent.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Con los avisos ocultos no se enseña ni el remitente ni el texto.
        val ocultos = Bloqueo.avisosOcultos(ctx)
        val cuerpo = if (ocultos) "Mensaje nuevo" else texto

        NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_mensajes)
            .setContentTitle(if (ocultos) "Vigía Mensajes" else nombre)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            // En la pantalla de bloqueo se ve la versión pública, sin remitente ni texto.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(ctx, CANAL)
                    .setSmallIcon(R.drawable.ic_mensajes)
                    .setContentTitle("Vigía Mensajes")
                    .setContentText("Mensaje nuevo")
                    .build()
            )
            .setColor(0xFF5EEAD4.toInt())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .addAction(
                NotificationCompat.Action.Builder(0, "Responder", responder)
                    .addRemoteInput(entrada)
                    .setAllowGeneratedReplies(true)
                    .build()
            )
            .addAction(0, "Marcar como leído", marcar)
        }

        aviso
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())

        try {
            NotificationManagerCompat.from(ctx).notify(id, aviso.build())
        } catch (e: SecurityException) {
            // Sin permiso de notificaciones: no se avisa.
        }
    }

    /** Quita el aviso de un hilo. */
    fun quitar(ctx: Context, hilo: Long) {
        NotificationManagerCompat.from(ctx).cancel(idDe(hilo))
    }

    /** Un envío que no salió. */
    fun fallo(ctx: Context) {
        simple(ctx, 49001, "No se pudo enviar un mensaje",
            "Comprueba que tienes cobertura y vuelve a intentarlo desde la conversación.")
    }

    /** Un MMS que llegó pero no se pudo descargar. */
    fun mmsFallido(ctx: Context, de: String) {
        val persona = if (de.isNotBlank()) {
            val nombre = Agenda.nombre(ctx, de) ?: de
            " desde $nombre"
        } else ""
        simple(ctx, 49002, "No se ha podido descargar un MMS",
            "Te han mandado una foto o vídeo$persona. Para descargarlo hacen falta los " +
                "datos móviles activados. Actívalos y pídele que te lo reenvíe.")
    }

    private fun simple(ctx: Context, id: Int, titulo: String, texto: String) {
        if (!Avisos.puede(ctx)) return
        canales(ctx)
        val aviso = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_mensajes)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setAutoCancel(true)
        try { NotificationManagerCompat.from(ctx).notify(id, aviso.build()) }
        catch (e: SecurityException) { /* sin permiso de notificaciones: no se avisa */ }
    }

    /** id del aviso de un hilo, a partir de 50000. */
    fun idDe(hilo: Long): Int = 50000 + (hilo and 0xFFFF).toInt()
}

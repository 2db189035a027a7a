/*
 * Takes a meeting event as JSON and, on a background thread, sends it with Reuniones.mandar. It
 * then tells the calendar package which recipients it reached, with the broadcast limited to
 * holders of the COMPARTIR permission, and hands a tagged copy to PcVinculado.aTodos.
 */
package com.talvevex.vigia.telefono.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.Familia
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Recibe una reunión del calendario, la manda a los enlaces, avisa al
 * calendario de a quién llegó y la reenvía a los PC vinculados.
 */
class EnviarInvitacion : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "com.talvevex.vigia.telefono.ENVIAR_INVITACION") return
        val datos = intent.getStringExtra("evento") ?: return
        // goAsync keeps the broadcast pending until the finally block calls finish, even when
        // parsing or sending throws.
        val pending = goAsync(); val app = ctx.applicationContext
        thread(name = "vigia-reunion") { try {
            val evento = JSONObject(datos)
            val enviados = Reuniones.mandar(app, evento)
            val cal = Familia.paqueteDe(app, AppVigia.CALENDARIO)
            app.sendBroadcast(Intent("com.talvevex.vigia.calendario.INVITACION_ENVIADA").setPackage(cal)
                .putExtra("uid", evento.optString("uid"))
                .putStringArrayListExtra("enviados", ArrayList(enviados)),
                "com.talvevex.vigia.permission.COMPARTIR")
            // A fresh parse of datos keeps the added k and de keys out of evento.
            val paraPcs = JSONObject(datos).put("k", "reunion").put("de", "yo")
            PcVinculado.aTodos(app, paraPcs)
        } catch (_: Exception) {
        } finally { pending.finish() } }
    }
}

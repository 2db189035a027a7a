package com.talvevex.vigia.telefono.video

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread

// Mensajes "push": un aviso para que la app despierte el servicio de vídeo.
class AvisosPush : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Registration runs on its own thread, so this callback doesn't wait for it.
        thread { Push.registrar(applicationContext, token) }
    }

    // Llegó un aviso: despierta la app. No hace falta más.
    override fun onMessageReceived(m: RemoteMessage) {
        // The message content is never read; any push just wakes the service.
        ServicioVideo.despertar(applicationContext)
    }
}

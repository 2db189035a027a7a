package com.talvevex.vigia.mensajes

import kotlinx.coroutines.CoroutineScope

// Limpia los extras y carga los mensajes del hilo.
internal class MensajesCargador(
    private val ctx: MainActivity,
    private val hilo: Long,
) {
    /**
     * Extras are cleared first, before the messages of hilo are read.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Mensaje> {
        Extras.limpiar(ctx)
        return Sms.mensajes(ctx, hilo)
    }
}

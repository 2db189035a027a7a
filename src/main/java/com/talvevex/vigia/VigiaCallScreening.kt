package com.talvevex.vigia

import android.content.Context
import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * Filtro de llamadas del sistema: decide, antes de que suene, si se
 * rechaza la llamada, y avisa de las sospechosas.
 */
class VigiaCallScreening : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        val app: Context = this

        // Sin licencia de pago, la llamada sigue su curso.
        if (!Licensing.paidActive(app)) {
            // An empty response lets the call through. A response is still required.
            respondToCall(details, CallScreeningService.CallResponse.Builder().build())
            return
        }

        // Número tal como lo entrega el sistema; null si es oculto.
        val handle = details.handle
        // The handle is a tel: URI, and its scheme-specific part is the number.
        val numero = handle?.schemeSpecificPart

        val veredicto = CallGuard.evaluate(app, numero)

        val b = CallScreeningService.CallResponse.Builder()
        // When not blocking, the default builder allows the call.
        if (veredicto.block) {
            // Se rechaza, pero queda en el registro de llamadas y se notifica.
            b.setDisallowCall(true)
            b.setRejectCall(true)
            b.setSkipCallLog(false)
            b.setSkipNotification(false)
        }
        // The response is sent before logging and notifying so that work does not delay the
        // decision.
        respondToCall(details, b.build())

        // Rastro y aviso de las llamadas sospechosas.
        if (veredicto.spam) {
            val rotulo = numero ?: "Número oculto"
            Detections.add(app, "llamada", rotulo, veredicto.reason)
            Notifier.warn(app, "Llamada sospechosa", "$rotulo · ${veredicto.reason}", 1002)
        }
    }
}

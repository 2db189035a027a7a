package com.talvevex.vigia.telefono

import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import com.talvevex.vigia.comun.estafas.Numeros

/**
 * El servicio de llamadas de Vigía Teléfono (InCallService): Android se une a él cuando Vigía es la app
 * de teléfono y le entrega cada llamada. Llena [Llamadas] (la lista, los cambios, el audio y el propio
 * servicio, para silenciar y cambiar la ruta del audio) y abre [LlamadaActivity], salvo para una llamada
 * que Vigía hace sonar en silencio.
 */
class ServicioLlamada : InCallService() {

    private val oyente = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            // Una entrante que se coge deja de contar como insistente.
            if (state == Call.STATE_ACTIVE && call.details.callDirection == Call.Details.DIRECTION_INCOMING)
                Molestos.contestada(this@ServicioLlamada, Llamadas.numero(call))
            Llamadas.cambios++
        }

        override fun onDetailsChanged(call: Call, details: Call.Details) { Llamadas.cambios++ }
        override fun onParentChanged(call: Call, parent: Call?) { Llamadas.cambios++ }
        override fun onChildrenChanged(call: Call, children: MutableList<Call>) { Llamadas.cambios++ }
        override fun onConferenceableCallsChanged(call: Call, conferenceableCalls: MutableList<Call>) { Llamadas.cambios++ }
    }

    override fun onCallAdded(call: Call) {
        Llamadas.servicio = this
        call.registerCallback(oyente)
        Llamadas.lista.add(call)
        Llamadas.cambios++
        if (!Molestos.suenaEnSilencio(Llamadas.numero(call)))
            startActivity(Intent(this, LlamadaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(oyente)
        Llamadas.lista.remove(call)
        val n = Llamadas.numero(call)
        if (n.isNotBlank()) Molestos.silenciadasAhora.remove(Numeros.clave(n))
        Llamadas.cambios++
    }

    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        Llamadas.audio = audioState
    }

    override fun onDestroy() {
        if (Llamadas.servicio === this) Llamadas.servicio = null
        super.onDestroy()
    }
}

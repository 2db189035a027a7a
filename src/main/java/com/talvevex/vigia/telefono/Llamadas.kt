package com.talvevex.vigia.telefono

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Estado del motor de llamadas accesible desde la UI. La pantalla "observa"
 * [lista] y [cambios] y se redibuja sola: objetos simples + estado
 * observable, como pide una interfaz declarativa como Compose.
 *
 * Aquí también viven las ÓRDENES (contestar, colgar, retener, silenciar,
 * altavoz).
 */
object Llamadas {

    /** Las llamadas activas tal cual las entrega Android (objetos Call). */
    val lista = mutableStateListOf<Call>()

    /**
     * Contador que sube con cada cambio. Solo existe para que Compose
     * "vea" que algo ha cambiado y vuelva a leer [lista].
     */
    var cambios by mutableIntStateOf(0)

    /** Estado de audio actual (altavoz, silencio), para pintar los botones. */
    var audio by mutableStateOf<CallAudioState?>(null)

    /** El servicio de llamadas en marcha, o null si no lo hay. */
    var servicio: ServicioLlamada? = null


    /* =========================  ESTADO  ========================= */

    /** Estado de `c` según la versión de Android (la API cambió en la 12). */
    fun estado(c: Call): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) c.details.state else c.state

    /** Número de `c` (puede estar vacío). */
    fun numero(c: Call): String =
        c.details.handle?.schemeSpecificPart ?: ""

    /** Llamadas que el usuario ve de verdad (se ignoran los "hijos" de una conferencia y las desconectadas). */
    private fun visibles(): List<Call> = lista.filter { it.parent == null && estado(it) != Call.STATE_DISCONNECTED }

    /** La llamada en primer plano: la que entra; si no, la activa o la que se está marcando; si no, cualquiera. */
    fun principal(): Call? {
        // Ringing calls come first, then active, dialing or connecting ones, then anything left.
        // Within one tier the earliest in lista wins.
        val todas = visibles()
        return todas.firstOrNull { estado(it) == Call.STATE_RINGING }
            ?: todas.firstOrNull { estado(it) == Call.STATE_ACTIVE || estado(it) == Call.STATE_DIALING || estado(it) == Call.STATE_CONNECTING }
            ?: todas.firstOrNull()
    }

    /** La otra llamada (distinta de [principal]), si la hay — para poder fusionar. */
    fun otra(principal: Call?): Call? = visibles().firstOrNull { it != principal }

    /**
     * Conference children and disconnected calls do not count, so a lista holding only those
     * reports no call.
     */
    fun hayLlamada(): Boolean = visibles().isNotEmpty()

    /** ¿Es `c` una CONFERENCIA y no una llamada de uno? */
    fun esConferencia(c: Call): Boolean =
        c.details.hasProperty(android.telecom.Call.Details.PROPERTY_CONFERENCE)

    /** Los participantes de la conferencia `c` (las llamadas hijas). */
    fun participantes(c: Call): List<Call> = c.children

    /** ¿Se puede poner esta llamada en espera (o ya lo está)? */
    fun puedeEspera(c: Call): Boolean =
        c.details.can(android.telecom.Call.Details.CAPABILITY_HOLD) ||
            estado(c) == android.telecom.Call.STATE_HOLDING

    /* =========================  CAMBIAR (entre las dos llamadas)  ========================= */

    /**
     * Pasa a la llamada en espera: si la activa admite el intercambio de
     * conferencia, lo usa; si no, recupera la que está retenida.
     */
    fun cambiar() {
        // Does nothing unless some visible call is on hold.
        val todas = visibles()
        val enEspera = todas.firstOrNull { estado(it) == android.telecom.Call.STATE_HOLDING } ?: return
        val enFrente = todas.firstOrNull { estado(it) == android.telecom.Call.STATE_ACTIVE }
        // Swapping is used only when the active call advertises it. Otherwise the held call is
        // resumed directly.
        if (enFrente != null && enFrente.details.can(android.telecom.Call.Details.CAPABILITY_SWAP_CONFERENCE)) {
            enFrente.swapConference() // intercambio gestionado por la conferencia
        } else {
            enEspera.unhold()
        }
    }

    /* =========================  UNIR / FUSIONAR  ========================= */

    /**
     * ¿Se pueden fusionar las dos llamadas en una conferencia? Se acepta
     * cualquier vía que el sistema diga que admite.
     */
    fun puedeUnir(c: Call, otra: Call?): Boolean {
        if (otra == null) return false
        // Checks run in the same order as unir, so when this returns true, unir has a path to
        // take.
        return c.conferenceableCalls.contains(otra) ||
                otra.conferenceableCalls.contains(c) ||
                c.details.can(android.telecom.Call.Details.CAPABILITY_MERGE_CONFERENCE) ||
                otra.details.can(android.telecom.Call.Details.CAPABILITY_MERGE_CONFERENCE)
    }

    /** Intenta unirlas por la vía que anuncie el sistema. */
    fun unir(c: Call, otra: Call?): Boolean {
        // Returns false when there is no second call or no merge path.
        if (otra == null) return false
        when {
            c.conferenceableCalls.contains(otra) -> c.conference(otra)
            otra.conferenceableCalls.contains(c) -> otra.conference(c)
            c.details.can(android.telecom.Call.Details.CAPABILITY_MERGE_CONFERENCE) -> c.mergeConference()
            otra.details.can(android.telecom.Call.Details.CAPABILITY_MERGE_CONFERENCE) -> otra.mergeConference()
            else -> return false
        }
        // True only means a merge request was issued. The resulting conference shows up through
        // later call updates.
        return true
    }

    /* =========================  AUDIO  ========================= */

    /** Ruta de audio simplificada para el botón (sin depender de la API cruda). */
    enum class Ruta { AURICULAR, ALTAVOZ, BLUETOOTH }

    /**
     * A null audio state, earpiece and wired headset all show as AURICULAR.
     */
    fun ruta(): Ruta = when (audio?.route) {
        CallAudioState.ROUTE_SPEAKER -> Ruta.ALTAVOZ
        CallAudioState.ROUTE_BLUETOOTH -> Ruta.BLUETOOTH
        else -> Ruta.AURICULAR // earpiece, auriculares con cable, etc.
    }

    /* =========================  ÓRDENES  ========================= */

    fun contestar(c: Call) {
        val videoState = c.details.videoState
        // A video call is answered with video both ways; anything else is answered audio-only.
        c.answer(if (VideoProfile.isVideo(videoState)) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY)
    }

    /**
     * Rejects without sending any text reply.
     */
    fun rechazar(c: Call) = c.reject(false, null)

    /**
     * Rejects and asks the system to send texto as the reply.
     */
    fun rechazarConMensaje(c: Call, texto: String) = c.reject(true, texto)

    /**
     * Colgar:
     *  · sonando → se rechaza
     *  · cualquier otra → `disconnect()`
     */
    fun colgar(c: Call) {
        // A ringing call is rejected rather than disconnected.
        if (estado(c) == Call.STATE_RINGING) rechazar(c) else c.disconnect()
    }

    /** Poner en espera / volver de la espera. */
    fun espera(c: Call) {
        // Any state other than holding asks for hold.
        if (estado(c) == Call.STATE_HOLDING) c.unhold() else c.hold()
    }

    fun silencio() {
        val s = servicio ?: return
        // With no audio state yet, the call is treated as unmuted, so the first press mutes.
        s.setMuted(!(audio?.isMuted ?: false))
    }

    /** Alterna altavoz ↔ bluetooth (si lo hay) o auricular. */
    fun altavoz() {
        // Without the running service no route can be set, so nothing happens.
        val s = servicio ?: return
        val mask = audio?.supportedRouteMask ?: 0
        // A null audio state gives mask 0, so no bluetooth and the toggle goes to speaker.
        val hayBT = mask and CallAudioState.ROUTE_BLUETOOTH != 0
        // From speaker it goes to bluetooth when supported, otherwise earpiece. From any other
        // route, bluetooth included, it goes to speaker.
        val ruta = if (audio?.route == CallAudioState.ROUTE_SPEAKER) {
            if (hayBT) CallAudioState.ROUTE_BLUETOOTH else CallAudioState.ROUTE_WIRED_OR_EARPIECE
        } else {
            CallAudioState.ROUTE_SPEAKER
        }
        s.setAudioRoute(ruta)
    }

    fun enAltavoz(): Boolean = audio?.route == CallAudioState.ROUTE_SPEAKER

    /**
     * Llama a un número. Primero por [TelecomManager.placeCall]; si el
     * sistema no lo permite, con un intent de llamada. [cuenta] elige la
     * cuenta (SIM) con la que llamar; null deja la de por defecto.
     */
    fun llamar(ctx: Context, numero: String, cuenta: PhoneAccountHandle? = null): Boolean {
        val n = numero.trim()
        // A number that is blank after trimming places no call.
        if (n.isEmpty()) return false
        val tm = ctx.getSystemService(TelecomManager::class.java)!!
        val extras = Bundle().apply {
            if (cuenta != null) putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cuenta)
        }
        return try {
            // placeCall throws SecurityException when the app lacks call permission.
            tm.placeCall(Uri.fromParts("tel", n, null), extras) // directo si se puede
            true
        } catch (e: SecurityException) {
            try {
                // The fallback intent does not carry cuenta. NEW_TASK is needed because ctx may
                // not be an Activity.
                ctx.startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", n, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e2: Exception) { false }
        }
    }

    /** Llama al buzón de voz; si falla, no hace nada. */
    fun buzon(ctx: Context) {
        val tm = ctx.getSystemService(TelecomManager::class.java)!!
        // Any failure is swallowed; the caller gets no result.
        try {
            tm.placeCall(Uri.fromParts("voicemail", "", null), Bundle())
        } catch (e: Exception) {
        }
    }
}

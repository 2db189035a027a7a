/*
 * Stands in for Telecom in the phone tests. It starts ServicioLlamada through Robolectric, binds
 * to its IInCallService, and installs a dynamic proxy as the IInCallAdapter. The service's
 * commands come back through that proxy and change the call map. Every change is rebuilt as a new
 * ParcelableCall, stored, and pushed to the service with updateCall. Calls that end are written to
 * the call log with a type taken from their direction and from what the user did with them. Test
 * methods run idle() after acting, so the work the service posted to the main looper has run
 * before the checks.
 */
package com.talvevex.vigia.telefono

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallScreeningService
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * La parte de Android (Telecom) en una prueba: criba cada entrante con FiltroLlamadas por su enlace, entrega las
 * llamadas a ServicioLlamada por el suyo, cumple las órdenes que este le da (contestar, rechazar, colgar, espera,
 * unir, silencio, altavoz) y apunta en el registro de llamadas cada llamada que acaba.
 */
class Central {
    private val ctx = TelefonoPrueba.ctx
    val servicio: ServicioLlamada
    private val enlace: IInCallService
    /**
     * Maps call ids to their latest ParcelableCall, in the order the calls were added. Ended calls
     * are removed.
     */
    private val llamadas = LinkedHashMap<String, ParcelableCall>()
    /**
     * Ids the user answered or rejected. terminar uses these sets to choose the call-log type.
     */
    private val contestadas = HashSet<String>()
    private val rechazadas = HashSet<String>()
    /**
     * One counter numbers both calls and conferences, so their ids never repeat.
     */
    private var siguiente = 1
    /**
     * Starts unmuted on the earpiece, with earpiece and speaker as the supported routes.
     */
    var audio = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        private set

    /** Mensaje con que se rechazó la última llamada, si lo hubo. */
    var mensaje: String? = null
        private set

    /**
     * Every IInCallAdapter method goes through this handler by name, with a holding the arguments.
     */
    private val adaptador = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, a ->
        when (m.name) {
            "answerCall" -> { contestadas += a[0] as String; estado(a[0] as String, Call.STATE_ACTIVE) }
            "rejectCall" -> { mensaje = a[2] as String?; rechazadas += a[0] as String; terminar(a[0] as String) }
            "disconnectCall" -> terminar(a[0] as String)
            "holdCall" -> estado(a[0] as String, Call.STATE_HOLDING)
            "unholdCall" -> {
                // Before a call is taken off hold, any other top-level active call is put on hold,
                // so only one stays active. Calls inside a conference have a parent and are
                // skipped.
                llamadas.values.filter { it.state == Call.STATE_ACTIVE && it.parentCallId == null }.forEach { estado(it.id, Call.STATE_HOLDING) }
                estado(a[0] as String, Call.STATE_ACTIVE)
            }
            "conference" -> unir(a[0] as String, a[1] as String)
            "mute" -> sonido(CallAudioState(a[0] as Boolean, audio.route, audio.supportedRouteMask))
            "setAudioRoute" -> sonido(CallAudioState(audio.isMuted, a[0] as Int, audio.supportedRouteMask))
            "asBinder" -> Binder()
        }
        null
    } as IInCallAdapter

    /**
     * The adapter and the first audio state must reach the service before any call is added.
     * idle() then runs whatever that setup posted.
     */
    init {
        val intent = Intent(InCallService.SERVICE_INTERFACE).setClass(ctx, ServicioLlamada::class.java)
        servicio = Robolectric.buildService(ServicioLlamada::class.java, intent).create().get()
        enlace = IInCallService.Stub.asInterface(servicio.onBind(intent))
        enlace.setInCallAdapter(adaptador)
        enlace.onCallAudioStateChanged(audio)
        idle()
    }

    /**
     * Runs every task queued on Robolectric's main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lo que FiltroLlamadas responde a una llamada de [numero] (null: oculto). */
    fun cribar(numero: String?, direccion: Int = Call.Details.DIRECTION_INCOMING): CallScreeningService.ParcelableCallResponse {
        // Each screening builds a new FiltroLlamadas, so no state carries over between calls to
        // cribar.
        val intent = Intent(CallScreeningService.SERVICE_INTERFACE).setClass(ctx, FiltroLlamadas::class.java)
        val filtro = Robolectric.buildService(FiltroLlamadas::class.java, intent).create().get()
        var respuesta: CallScreeningService.ParcelableCallResponse? = null
        val adaptadorCriba = object : ICallScreeningAdapter.Stub() {
            // Tras la respuesta de la app a una saliente, Android manda la suya, vacía.
            override fun onScreeningResponse(id: String?, c: ComponentName?, r: CallScreeningService.ParcelableCallResponse?) {
                // Only the first response is kept, so the empty second response for outgoing calls
                // cannot overwrite it.
                if (respuesta == null) respuesta = r
            }
        }
        ICallScreeningService.Stub.asInterface(filtro.onBind(intent))
            .screenCall(adaptadorCriba, parcela("criba", numero, Call.STATE_RINGING, direccion).createParcelableCall())
        idle()
        // The screening response must arrive by the time the looper is idle.
        return respuesta!!
    }

    /** Una entrante de [numero]: se criba y, si no se corta, suena (callada si la respuesta lo dice). Devuelve su id o null. */
    fun entrante(numero: String?): String? {
        val r = cribar(numero)
        // A blocked call never rings. It is logged as BLOCKED_TYPE unless the response asks to
        // skip the log.
        if (r.shouldDisallowCall()) {
            if (!r.shouldSkipCallLog()) apuntar(numero, CallLog.Calls.BLOCKED_TYPE, 0)
            return null
        }
        return anadir(numero, Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)
    }

    /** Una saliente ya en curso, como la que pone en marcha TelecomManager.placeCall. */
    fun saliente(numero: String): String = anadir(numero, Call.STATE_ACTIVE, Call.Details.DIRECTION_OUTGOING)

    private fun anadir(numero: String?, estado: Int, direccion: Int): String {
        // Ids run llamada-1, llamada-2 and so on.
        val id = "llamada-${siguiente++}"
        llamadas[id] = parcela(id, numero, estado, direccion).createParcelableCall()
        enlace.addCall(llamadas[id])
        // Con dos llamadas, cada una se puede unir a la otra.
        if (llamadas.size == 2) llamadas.keys.forEach { k -> cambiar(k) { it.setConferenceableCallIds(llamadas.keys.filter { o -> o != k }) } }
        idle()
        return id
    }

    /**
     * An unknown or ended id reads as DISCONNECTED, because terminar removes the call from the
     * map.
     */
    fun estado(id: String): Int = llamadas[id]?.state ?: Call.STATE_DISCONNECTED

    private fun estado(id: String, estado: Int) = cambiar(id) { it.setState(estado) }

    private fun cambiar(id: String, como: (ParcelableCall.ParcelableCallBuilder) -> Unit) {
        // An id that is not in the map changes nothing.
        val b = ParcelableCall.ParcelableCallBuilder.fromParcelableCall(llamadas[id] ?: return)
        como(b)
        val p = b.createParcelableCall()
        llamadas[id] = p
        enlace.updateCall(p)
    }

    /** El otro lado cuelga la llamada [id]. */
    fun acabar(id: String) {
        terminar(id)
        idle()
    }

    /** La llamada [id] acaba y se apunta en el registro. */
    private fun terminar(id: String) {
        val p = llamadas[id] ?: return
        // The disconnected state reaches the service before the call is removed from the map.
        estado(id, Call.STATE_DISCONNECTED)
        llamadas.remove(id)
        // Direction wins first, then answered, then rejected. For example, an incoming call that
        // was rejected is logged as REJECTED_TYPE, and one that was neither answered nor rejected
        // is logged as MISSED_TYPE.
        val tipo = when {
            p.callDirection == Call.Details.DIRECTION_OUTGOING -> CallLog.Calls.OUTGOING_TYPE
            id in contestadas -> CallLog.Calls.INCOMING_TYPE
            id in rechazadas -> CallLog.Calls.REJECTED_TYPE
            else -> CallLog.Calls.MISSED_TYPE
        }
        // A conference is not logged itself; each member is logged when it ends in the next step.
        if (p.properties and Call.Details.PROPERTY_CONFERENCE == 0) apuntar(p.handle?.schemeSpecificPart, tipo, 0)
        // Ending a conference ends each call that names it as parent. Each of those calls is
        // logged on its own.
        llamadas.values.filter { it.parentCallId == id }.forEach { terminar(it.id) }
    }

    private fun unir(a: String, b: String) {
        val id = "conferencia-${siguiente++}"
        // A conference has no number, which makes its presentation restricted, and its direction
        // is unknown. Its two calls become its children.
        llamadas[id] = parcela(id, null, Call.STATE_ACTIVE, Call.Details.DIRECTION_UNKNOWN)
            .setProperties(Call.Details.PROPERTY_CONFERENCE).setChildCallIds(listOf(a, b)).createParcelableCall()
        enlace.addCall(llamadas[id])
        // Each joined call points to the conference, is active, and can no longer join anything.
        for (h in listOf(a, b)) cambiar(h) { it.setParentCallId(id).setState(Call.STATE_ACTIVE).setConferenceableCallIds(emptyList()) }
    }

    private fun sonido(nuevo: CallAudioState) {
        // Keeps the new state, so later mute and route changes start from it, then passes it to
        // the service.
        audio = nuevo
        enlace.onCallAudioStateChanged(nuevo)
    }

    private fun apuntar(numero: String?, tipo: Int, duracion: Long) {
        ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            // A hidden number is logged as an empty string, and the duration is always 0.
            put(CallLog.Calls.NUMBER, numero.orEmpty()); put(CallLog.Calls.TYPE, tipo); put(CallLog.Calls.DURATION, duracion)
            put(CallLog.Calls.DATE, System.currentTimeMillis())
        })
    }

    /**
     * Builds a call with every field set. A null number gives no handle and a restricted
     * presentation. Each call can be held, supports hold and can be muted.
     */
    private fun parcela(id: String, numero: String?, estado: Int, direccion: Int) = ParcelableCall.ParcelableCallBuilder()
        .setId(id).setState(estado).setCallDirection(direccion)
        .setHandle(numero?.let { Uri.fromParts("tel", it, null) })
        .setHandlePresentation(if (numero == null) TelecomManager.PRESENTATION_RESTRICTED else TelecomManager.PRESENTATION_ALLOWED)
        .setCapabilities(Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD or Call.Details.CAPABILITY_MUTE)
        .setDisconnectCause(DisconnectCause(DisconnectCause.UNKNOWN)).setCannedSmsResponses(emptyList())
        .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).setExtras(Bundle()).setIntentExtras(Bundle())
        .setCreationTimeMillis(System.currentTimeMillis()).setConnectTimeMillis(System.currentTimeMillis())
}

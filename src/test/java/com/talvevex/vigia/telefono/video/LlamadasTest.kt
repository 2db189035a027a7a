/*
 * Runs 1:1 encrypted calls between the test app and a second phone. The second phone is an
 * `Equipo` context driven by an `Otro` or a `Buzon` that talks to the relay the way the other app
 * would. Each test registers both sides with `quienSoy` and keeps the app listening with
 * `Senal.mantener`. It then exchanges typed packets ("llamada", "respuesta", "ice", "colgar",
 * "rechazar", "ocupado") and checks the shared `Videollamada` state: `fase`, `otro`, `codigo` and
 * `motivo`. Because that state outlives each test, `soltar` hangs up, stops every listener and
 * drains the main looper before the next test starts.
 */
package com.talvevex.vigia.telefono.video

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.telefono.MainActivity
import com.talvevex.vigia.telefono.TelefonoPrueba
import java.time.Duration
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/** Llamadas cifradas 1:1 (trabajos 1 y 4): el otro móvil lo lleva la prueba con su propio Motor, por el relé. */
@RunWith(AndroidJUnit4::class)
class LlamadasTest {
    /**
     * Every `Equipo` in these tests wraps this context, so started activities and services from
     * either phone are read from its shadow.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun preparar() {
        ServidorPrueba.arrancar()
        // Camera and microphone are granted, and a front-facing camera "1" is added to the shadow
        // `CameraManager`, so `Motor` and `MediosLocales` have a device to open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val frontal = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(frontal).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", frontal)
    }

    /** La llamada que quede se cuelga y nadie sigue escuchando; lo que quedaba por hacer en el hilo principal, se hace. */
    @After
    fun soltar() {
        // Hanging up comes before stopping `Senal` and the buzones, so any final packet is sent
        // while listeners still exist. The three idle seconds then run everything that was posted.
        Videollamada.colgar(app)
        Senal.soltar()
        Buzon.cerrar()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }


    /** Los avisos de llamada (con su Rechazar): los de otra prueba que aún acaba no cuentan. */
    private fun avisos(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.actions?.singleOrNull()?.title == "Rechazar" }

    /**
     * El Motor de una llamada: quien llama sin cámara aún recibe el vídeo del otro; al cerrar, una llamada suelta
     * su propia cámara y deja vivo el vídeo compartido que llevaba.
     */
    @Test
    fun elMotorSinCamaraRecibeVideoYAlCerrarSueltaSoloLoSuyo() {
        var remoto: VideoTrack? = null
        val motores = HashMap<String, Motor>()
        // Local factory: each `Motor` hands its ICE candidates straight to the partner named in
        // `motores`. "nadie" has no entry, so candidates for it are dropped by the safe call.
        fun motor(nombre: String, otro: String) = Motor(app, object : Motor.Eventos {
            override fun candidato(c: IceCandidate) { motores[otro]?.anadirCandidato(c) }
            override fun estado(e: PeerConnection.PeerConnectionState) {}
            override fun videoRemoto(t: VideoTrack) { if (nombre == "ana") remoto = t }
        }).also { motores[nombre] = it }
        // The camera is denied only while ana starts and granted again before bea. So ana has no
        // camera of her own, yet `remoto` must still be filled from bea's video.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val ana = motor("ana", "bea")
        ana.iniciar(JSONArray(), false, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val bea = motor("bea", "ana")
        bea.iniciar(JSONArray(), false, true, esOferta = false)
        // Offer and answer are chained through callbacks, so each step runs only after the
        // previous description exists.
        ana.crearOferta { o -> bea.ponerRemota("offer", o.description) { bea.crearRespuesta { r -> ana.ponerRemota("answer", r.description) } } }
        esperar { remoto != null }
        ana.cerrar(); bea.cerrar()

        // A shared video source whose sink counts frames, used to show that closing a `Motor` does
        // not stop it.
        val medios = MediosLocales(app, true)
        val compartidos = AtomicInteger()
        medios.video!!.addSink { compartidos.incrementAndGet() }
        val conCompartido = motor("eva", "nadie")
        conCompartido.iniciar(JSONArray(), false, false)
        conCompartido.adjuntarVideoCompartido(medios.video!!, 500_000)
        conCompartido.cerrar()
        // Frames counted after `cerrar` must keep growing, proving the shared track stayed alive.
        val antes = compartidos.get()
        esperar { compartidos.get() > antes }

        val conCamaraPropia = motor("luis", "nadie")
        // This motor gets its own `MediosLocales`, so its `videoLocal` is expected to stop when
        // the motor closes.
        conCamaraPropia.iniciarCompartido(JSONArray(), MediosLocales(app, false), 500_000)
        conCamaraPropia.activarVideo(false)
        val propios = AtomicInteger()
        conCamaraPropia.videoLocal!!.addSink { propios.incrementAndGet() }
        esperar { propios.get() > 0 }
        conCamaraPropia.cerrar()
        val alCerrar = propios.get()
        // Frames arrive off the main thread, so real time passes. An unchanged count after one
        // second shows capture stopped.
        Thread.sleep(1000)
        assertEquals(alCerrar, propios.get())
        medios.cerrar()
    }

    @Test
    fun videollamadaCifradaContestarCodigoBotonesYColgar() {
        // Both phones register in the directory. `Otro` addresses Ana by the id the directory
        // returns for her number.
        val bea = Equipo(app, "bea")
        quienSoy(app, "Ana", "699600001")
        quienSoy(bea, "Bea", "699600002")
        Senal.mantener(app)
        val otro = Otro(bea, Directorio.buscar(bea, "699600001")!!.id)

        // Bea llama: a Ana le suena, con un aviso que deja rechazar.
        otro.cid = UUID.randomUUID().toString()
        otro.motor.iniciar(JSONArray(), false, true)
        // The offer text is kept because the safety code is computed from both SDPs.
        var oferta = ""
        otro.motor.crearOferta {
            oferta = it.description
            otro.mandar("llamada", JSONObject().put("sdp", it.description).put("video", true).put("n", "699600002"))
        }
        // Waits for the ringing notification, whose single action is "Rechazar".
        esperar { avisos().any { n -> n.actions?.singleOrNull()?.title == "Rechazar" } }
        assertEquals(Fase.SONANDO, Videollamada.fase)
        assertEquals("699600002", Videollamada.otro!!.numero)

        // Ana contesta con vídeo: conectan y los dos ven el mismo código de 4 emojis.
        Videollamada.contestar(app, true)
        // `esperar` removes the first packet of that type. Only one ICE candidate is fed; the next
        // wait requires both sides to report a connected state.
        val respuesta = otro.buzon.esperar("respuesta").getString("sdp")
        otro.motor.ponerRemota("answer", respuesta)
        val ice = otro.buzon.esperar("ice")
        otro.motor.anadirCandidato(org.webrtc.IceCandidate(ice.getString("mid"), ice.getInt("linea"), ice.getString("cand")))
        esperar { Videollamada.fase == Fase.EN_CURSO && otro.estado == PeerConnection.PeerConnectionState.CONNECTED }
        // Bea computes the code from her key, Ana's key, the offer and the answer, in that order.
        // Ana's displayed code must match it exactly and have four space-separated parts.
        val suyo = CodigoSeguridad.calcular(Identidad.pub(bea), Identidad.pub(app), oferta, respuesta)
        assertEquals(4, suyo.split(" ").size)
        assertEquals(suyo, Videollamada.codigo)
        // El vídeo de cada uno llega al otro.
        esperar { otro.remoto != null && (Videollamada.remoto as? VideoTrack)?.alto?.let { it > 0 } == true }

        // Silenciar, apagar la cámara, altavoz.
        Videollamada.cambiarMicro()
        assertFalse(Videollamada.micro)
        Videollamada.cambiarCamara()
        assertFalse(Videollamada.local!!.enabled())
        // The speaker state is read first because only a change is asserted, not a particular
        // value.
        val altavoz = app.getSystemService(AudioManager::class.java).isSpeakerphoneOn
        Videollamada.cambiarAltavoz(app)
        assertNotEquals(altavoz, app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        // Ana cuelga: Bea lo sabe y el servicio deja el modo llamada.
        Videollamada.colgar(app)
        otro.buzon.esperar("colgar")
        assertEquals(Fase.TERMINADA, Videollamada.fase)
        // Drains every started service intent. The call start and end must have reached the
        // service as "llamada" and "fin".
        val servicios = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        assertTrue(servicios.containsAll(listOf("llamada", "fin")))
        otro.motor.cerrar()
    }

    @Test
    fun rechazarDesdeElAvisoYLlamarAQuienEstaEnOtra() {
        val bea = Equipo(app, "bea")
        quienSoy(app, "Ana", "699600003")
        quienSoy(bea, "Bea", "699600004")
        Senal.mantener(app)
        val otro = Otro(bea, Directorio.buscar(bea, "699600003")!!.id)
        otro.cid = "c-" + UUID.randomUUID()
        // A bare "v=0" SDP is enough because this call is rejected before any media negotiation.
        otro.mandar("llamada", JSONObject().put("sdp", "v=0").put("video", false).put("n", "699600004"))
        esperar { avisos().any { it.actions?.singleOrNull()?.title == "Rechazar" } }
        // "Rechazar" del aviso: su PendingIntent va a AccionVideo.
        val rechazar = shadowOf(avisos().last().actions.single().actionIntent).savedIntent
        // The intent saved in the Rechazar `PendingIntent` is delivered directly to `AccionVideo`,
        // as tapping the action would.
        AccionVideo().onReceive(app, rechazar)
        assertEquals(Fase.TERMINADA, Videollamada.fase)
        otro.buzon.esperar("rechazar")

        // Ana llama a Bea, que está en otra llamada.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After three idle seconds the phase has moved from `TERMINADA` back to `LIBRE`, and only
        // then can a new call start.
        assertEquals(Fase.LIBRE, Videollamada.fase)
        Videollamada.llamar(app, Directorio.buscar(app, "699600004")!!, false)
        val llamada = otro.buzon.esperar("llamada")
        assertFalse(llamada.getBoolean("video"))
        // Adopting Ana's cid makes the "ocupado" packet refer to her call.
        otro.cid = llamada.getString("cid")
        otro.mandar("ocupado")
        esperar { Videollamada.fase == Fase.TERMINADA }
        assertEquals("Está en otra llamada", Videollamada.motivo)
    }

    /** Quien dice el número de un contacto sin que el directorio se lo confirme suena con lo que dice, no con su nombre. */
    @Test
    fun unNumeroQueElDirectorioNoConfirmaNoTomaElNombreDelContacto() {
        TelefonoPrueba.preparar()
        // The contact "Mamá" is saved under 611 777 555. Both callers below claim that number in
        // "n", but only `mama` is registered with it.
        TelefonoPrueba.contacto("Mamá", "611 777 555")
        val mama = Equipo(app, "mama")
        val otroMovil = Equipo(app, "otro")
        quienSoy(app, "Ana", "611777001")
        quienSoy(mama, "Carmen", "611777555")
        quienSoy(otroMovil, "Desconocido", "611777999")
        Senal.mantener(app)
        val ana = Directorio.buscar(mama, "611777001")!!.id
        // Sends a call that claims the contact's number plus the caller's own name in "m". Returns
        // the notification title and the name `Videollamada` resolves, then rejects the call and
        // idles so the next call starts from `LIBRE`.
        fun suenaComo(quien: Context): List<String> {
            val o = Otro(quien, ana)
            o.cid = "c-" + UUID.randomUUID()
            o.mandar("llamada", JSONObject().put("sdp", "v=0").put("video", false).put("n", "611777555").put("m", Enlaces.miNombre(quien)))
            esperar { Videollamada.fase == Fase.SONANDO && avisos().isNotEmpty() }
            val nombres = listOf(avisos().last().extras.getString(Notification.EXTRA_TITLE)!!, Videollamada.nombreDe(app, Videollamada.otro!!))
            Videollamada.colgar(app)
            o.buzon.esperar("rechazar")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            return nombres
        }
        // The directory does not tie this caller's id to 611777555, so both places show the name
        // it sent, not the contact's.
        assertEquals(listOf("Desconocido", "Desconocido"), suenaComo(otroMovil))
        // Carmen's id is registered for that number, so the contact name wins.
        assertEquals(listOf("Mamá", "Mamá"), suenaComo(mama))
    }

    @Test
    fun llamarDesdeTelefonoVaCifradoSiElOtroTieneVigia() {
        TelefonoPrueba.preparar()
        val bea = Equipo(app, "bea")
        quienSoy(app, "Ana", "699600007")
        quienSoy(bea, "Bea", "699600008")
        // The buzon is opened before the call so it reads from the start of Bea's queue.
        val buzon = Buzon(bea)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity { it.llamarTelefono("699 600 008") }
            assertFalse(buzon.esperar("llamada").getBoolean("video"))
            Videollamada.colgar(app)
            // Con el ajuste apagado, por la operadora como siempre.
            AjustesVideo.ponerInteligente(app, false)
            s.onActivity { it.llamarTelefono("699 600 008") }
            val tm = app.getSystemService(TelecomManager::class.java)
            assertEquals("699 600 008", shadowOf(tm).lastOutgoingCall.address.schemeSpecificPart)
        }
    }

    /** Bea entra con su cuenta de Vigía, como lo haría su móvil al volver del navegador. */
    private fun cuentaDe(ctx: Context, correo: String) {
        CuentaVigia.entrar(ctx)
        // The browser launch is read from the shadow of `app`, since the `Equipo` wraps it.
        // Redirects are not followed, so the Location header is the app's return URI.
        val web = shadowOf(app).nextStartedActivity.dataString!!
        val r = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("$web&login_hint=$correo").build()).execute()
        CuentaVigia.vuelta(ctx, Uri.parse(r.header("Location")!!))
        assertTrue(CuentaVigia.dentro(ctx))
    }

    @Test
    fun llamarPorCorreoYAQuienNoEsta() {
        val bea = Equipo(app, "bea")
        cuentaDe(bea, "bea@correo.example")
        // Only Bea has a Vigía account here; Ana just needs to be listening.
        Senal.mantener(app)
        val buzon = Buzon(bea)

        var noEsta = false
        // An address with no account runs the callback, which sets `noEsta`.
        Videollamada.llamarUsuario(app, "nadie@correo.example", true) { noEsta = true }
        esperar { noEsta }
        // The spaces around the address must not stop the lookup. The callback here would reset
        // `noEsta`, so the final `assertTrue` shows it never ran.
        Videollamada.llamarUsuario(app, " bea@correo.example ", false) { noEsta = false }
        esperar { Videollamada.fase == Fase.LLAMANDO }
        assertEquals(Identidad.id(bea), Videollamada.otro!!.id)
        assertFalse(buzon.esperar("llamada").getBoolean("video"))
        assertTrue(noEsta)
    }
}

/*
 * Drives the call screens through Compose tests while a second identity, run by `Otro`, answers
 * over the relay. The tests cover a one-to-one video call with its safety code, carrier video and
 * SMS invitations, accepting an invitation link, and group and room calls. The compose rule is
 * empty, so every screen is launched through `abrir`, which records the scenario so that `soltar`
 * can close it. Robolectric only records started activities, so tests pull the intent they expect
 * from `nextStartedActivity` and launch it themselves. `preparar` grants camera and microphone and
 * adds a front camera before each test; tests that need less revoke permissions again.
 */
package com.talvevex.vigia.telefono.video

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.telefono.nube.Cifrado
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Lo que el usuario hace en pantalla (trabajos 1, 2, 3 y 5 de las llamadas): llamar desde un contacto con Vigía,
 * la videollamada de la operadora o la invitación por SMS si no la tiene, abrir una invitación, la llamada de
 * grupo y la reunión por su enlace. El otro lado lo lleva la prueba ([Otro]) por el relé.
 */
@RunWith(AndroidJUnit4::class)
class PantallasVideoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The order puts `ComposeDespierto` outside the compose rule.
     */
    @get:Rule(order = 0) val despierto = ComposeDespierto()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Every scenario opened by `abrir` is kept here so that `soltar` can close it after the calls
     * are hung up.
     */
    private val abiertas = ArrayList<ActivityScenario<*>>()

    @Before
    fun preparar() {
        ServidorPrueba.arrancar()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val frontal = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(frontal).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // This registers a single front-facing camera with id "1" for the call screens to open.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", frontal)
    }

    /** Las llamadas que queden se cuelgan, las pantallas se cierran y nadie sigue escuchando. */
    @After
    fun soltar() {
        Videollamada.colgar(app)
        LlamadaGrupo.colgar(app)
        abiertas.forEach { it.close() }
        Senal.soltar()
        Buzon.cerrar()
        // The main looper is advanced three seconds so that work posted during teardown runs
        // before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    private fun <A : android.app.Activity> abrir(i: Intent) = ActivityScenario.launch<A>(i).also { abiertas += it }


    /** Una pantalla de pruebas con [contenido], como la pinta Teléfono. */
    private fun pantalla(contenido: @androidx.compose.runtime.Composable () -> Unit) {
        abrir<ComponentActivity>(Intent(app, ComponentActivity::class.java)).onActivity {
            it.setContent { TemaVigia { contenido() } }
        }
    }

    /**
     * This waits up to 30 seconds for any node whose text contains `texto`. It only waits and
     * asserts nothing else.
     */
    private fun ver(texto: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pulsar(texto: String) {
        ver(texto)
        // `onNodeWithText` needs exactly one match, so a text that appears on two nodes makes the
        // click fail.
        compose.onNodeWithText(texto, substring = true).performClick()
    }

    /** Los botones redondos de las llamadas dicen lo que hacen en su descripción. */
    private fun tocar(boton: String) {
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(boton)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(boton)).performClick()
    }

    /**
     * Unlike `tocar`, this only waits for the description to appear. It is used to check that a
     * button changed, such as "Silenciar" turning into "Activar micro".
     */
    private fun boton(boton: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(boton)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun deUnContactoConVigiaVideollamadaEnSuPantalla() {
        val bea = Equipo(app, "bea")
        quienSoy(app, "Ana", "699800001")
        quienSoy(bea, "Bea", "699800002")
        val otro = Otro(bea, Identidad.id(app))
        pantalla { BotonesVideo("699 800 002", "Bea") }
        pulsar("Vídeo HD")
        // The call request reaching Bea carries the `video` flag, the call id `cid` and Ana's
        // offer `sdp`.
        val llamada = otro.buzon.esperar("llamada")
        assertTrue(llamada.getBoolean("video"))
        // The click only records the start of `VideoActivity`. This drains the recorded intents
        // until that one turns up, then launches it by hand.
        val pantalla = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == VideoActivity::class.java.name }
        abrir<VideoActivity>(pantalla)
        ver("Llamando…")

        // Bea contesta: los dos ven el mismo código de seguridad.
        otro.cid = llamada.getString("cid")
        // Bea's engine starts as the answering side (`esOferta = false`) and keeps the answer SDP
        // for the code check.
        otro.motor.iniciar(org.json.JSONArray(), false, true, esOferta = false)
        var respuesta = ""
        otro.motor.ponerRemota("offer", llamada.getString("sdp")) {
            otro.motor.crearRespuesta { respuesta = it.description; otro.mandar("respuesta", JSONObject().put("sdp", it.description)) }
        }
        val ice = otro.buzon.esperar("ice")
        // The first ICE candidate from Ana is fed to Bea. Then the test waits for the call phase
        // to reach `EN_CURSO`.
        otro.motor.anadirCandidato(org.webrtc.IceCandidate(ice.getString("mid"), ice.getInt("linea"), ice.getString("cand")))
        esperar { Videollamada.fase == Fase.EN_CURSO }
        // The code depends on both public keys and both SDPs, in this order: Bea's key, Ana's key,
        // the answer, then the offer. Ana's screen must show the same value.
        val codigo = CodigoSeguridad.calcular(Identidad.pub(bea), Identidad.pub(app), respuesta, llamada.getString("sdp"))
        ver("Código de seguridad: $codigo")

        tocar("Silenciar")
        boton("Activar micro")
        // Hanging up must reach Bea as a `colgar` message, which `esperar` blocks on.
        tocar("Colgar")
        otro.buzon.esperar("colgar")
        otro.motor.cerrar()
    }

    @Test
    fun sinVigiaVideoDeLaOperadoraEInvitarPorSms() {
        // La línea admite vídeo de la operadora.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        val tm = app.getSystemService(TelecomManager::class.java)
        val h = PhoneAccountHandle(ComponentName(app, "com.talvevex.vigia.telefono.ServicioLlamada"), "sim1")
        // A SIM account with call-provider and video-calling capabilities is registered and
        // enabled, so the carrier video button has a line to use.
        tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM 1")
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_VIDEO_CALLING).build())
        shadowOf(tm).enablePhoneAccount(h, true)
        pantalla { BotonesVideo("611 222 333", "Luis") }

        pulsar("Vídeo\noperadora")
        esperar { shadowOf(tm).allOutgoingCalls.isNotEmpty() }
        val saliente = shadowOf(tm).lastOutgoingCall
        // The dialled address keeps the spaces exactly as the number was given to `BotonesVideo`.
        assertEquals("611 222 333", saliente.address.schemeSpecificPart)
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, saliente.extras.getInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE))

        // Invitar sin haber dicho quién soy: primero mis datos, luego el SMS con el enlace.
        pulsar("Invitar a\nVigía")
        ver("Tus datos")
        compose.onNode(hasSetTextAction() and hasText("Tu nombre")).performTextInput("Ana")
        compose.onNode(hasSetTextAction() and hasText("Tu número de móvil")).performTextInput("699 800 003")
        pulsar("Guardar e invitar")
        var sms: Intent? = null
        // The SMS is sent as an `ACTION_SENDTO` intent, found among the recorded starts.
        esperar { sms = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_SENDTO }; sms != null }
        // The number's spaces are percent-encoded in the URI: "611 222 333" becomes
        // "smsto:611%20222%20333".
        assertEquals("smsto:611%20222%20333", sms!!.dataString)
        // The invitation is the part of the SMS body after `WEB + "/v/"`. It decodes to `i` (Ana's
        // id), `m` (name) and `n` (number as typed).
        val inv = Enlaces.leerInvitacion(sms!!.getStringExtra("sms_body")!!.substringAfter(Enlaces.WEB + "/v/"))!!
        assertEquals(Identidad.id(app), inv.getString("i"))
        assertEquals("Ana", inv.getString("m"))
        assertEquals("699 800 003", inv.getString("n"))
    }

    @Test
    fun abrirUnaInvitacionNosEnlazaYSuCodigoValeUnaVez() {
        // Sin micro, aceptar solo enlaza (con él, además llamaría a Ana).
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val ana = Equipo(app, "ana")
        quienSoy(app, "Bea", "699800012")
        Enlaces.guardarMisDatos(ana, "Ana", "699800011")
        Senal.mantener(ana)
        // Ana's invitation is addressed to Bea's number. The link is the tail of the text from
        // `Enlaces.WEB` on.
        val texto = Enlaces.textoInvitacion(ana, "699800012", "Ana", "699800011")
        val enlace = texto.substring(texto.indexOf(Enlaces.WEB))
        val t = Enlaces.leerInvitacion(enlace)!!.getString("t")

        // Un enlace con la clave de otro no vale.
        val falso = JSONObject(String(Identidad.deB64(enlace.substringAfter('#')))).put("p", Identidad.pub(app))
        abrir<InvitacionActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(Enlaces.WEB + "/v/#" + Identidad.b64(falso.toString().toByteArray())))
            .setClass(app, InvitacionActivity::class.java))
        ver("Este enlace de invitación no es válido.")
        pulsar("Cerrar")

        abrir<InvitacionActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(enlace)).setClass(app, InvitacionActivity::class.java))
        ver("Ana te invita")
        pulsar("Aceptar y agregar")
        // Los dos quedan enlazados: yo con Ana, y Ana conmigo, gastando su código.
        assertEquals("699800011", Enlaces.porId(app, Identidad.id(ana))!!.numero)
        esperar(30) { Enlaces.porId(ana, Identidad.id(app)) != null }
        assertEquals("699800012", Enlaces.porId(ana, Identidad.id(app))!!.numero)
        // Once Ana has linked Bea, her invitation code `t` is spent, and spending it again returns
        // null.
        assertNull(Enlaces.gastarInvitacion(ana, t))
    }

    @Test
    fun llamadaDeGrupoEntranSalenYCuelga() {
        val bea = Equipo(app, "bea")
        val eva = Equipo(app, "eva")
        quienSoy(app, "Ana", "699800021")
        quienSoy(bea, "Bea", "699800022")
        quienSoy(eva, "Eva", "699800023")
        val b = Otro(bea, Identidad.id(app))
        val e = Otro(eva, Identidad.id(app))
        // The group call is launched with the `LLAMAR` action through the `LlamarGrupo` component
        // name. It carries the numbers to ring and the group name shown as its title.
        abrir<LlamadaGrupoActivity>(Intent(LlamadaGrupoActivity.LLAMAR)
            .setComponent(ComponentName(app, "com.talvevex.vigia.telefono.video.LlamarGrupo"))
            .putStringArrayListExtra("numeros", arrayListOf("699800022", "699800023")).putExtra("nombre", "Familia"))
        ver("Familia")

        // Les suena a los dos, entran y la llamada sigue con los tres.
        b.atenderGrupo { b.estado == org.webrtc.PeerConnection.PeerConnectionState.CONNECTED }
        e.atenderGrupo { e.estado == org.webrtc.PeerConnection.PeerConnectionState.CONNECTED }
        // The count includes the caller, so two joined guests show as "3 personas".
        ver("3 personas")
        tocar("Silenciar")
        boton("Activar micro")

        // Eva se va; luego salgo yo y Bea lo sabe.
        e.mandar("g-salir")
        ver("2 personas")
        tocar("Salir")
        b.atenderGrupo { b.salio }
        ver("Has salido")
        b.motor.cerrar(); e.motor.cerrar()
    }

    @Test
    fun unirseAUnaReunionPorSuEnlace() {
        val bea = Equipo(app, "bea")
        quienSoy(app, "Ana", "699800031")
        val sala = "0123456789abcdef"
        val clave = "abcdefghijABCDEFGHIJ_-"
        // Bea ya está dentro de la sala: entró con la prueba de la clave del enlace.
        val prueba = Cifrado.hmac(clave.toByteArray(), "vigia-sala|$sala").joinToString("") { "%02x".format(it) }
        OkHttpClient().newCall(Request.Builder().url("https://video.relay.example/v1/sala?${Senal.autenticacion(bea, "sala")}")
            .post(JSONObject().put("sala", sala).put("prueba", prueba).toString().toRequestBody("application/json".toMediaType()))
            .build()).execute().use { assertTrue(it.isSuccessful) }
        // Setting `sala` on Bea's `Otro` makes her answer in the room rather than as a direct
        // call.
        val b = Otro(bea, Identidad.id(app)).apply { this.sala = sala }

        // Sin permiso de cámara aún: la pantalla espera a que se dé y entonces entra.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // The room id is in the link's path and its key is in the fragment after `#`.
        val pantalla = abrir<LlamadaGrupoActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://video.salas.example/r/$sala#$clave"))
            .setClass(app, LlamadaGrupoActivity::class.java))
        // Idling lets the screen ask for the camera. The assertion below checks that the denial
        // didn't close it.
        compose.waitForIdle()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        pantalla.onActivity { a ->
            assertFalse(a.isFinishing)
            // Robolectric doesn't deliver the grant by itself, so the result is passed to the
            // activity with the request code it last used.
            a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.CAMERA), intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        }
        b.atenderGrupo { b.estado == org.webrtc.PeerConnection.PeerConnectionState.CONNECTED }
        ver("2 personas")
        tocar("Salir")
        b.atenderGrupo { b.salio }
        b.motor.cerrar()
    }
}

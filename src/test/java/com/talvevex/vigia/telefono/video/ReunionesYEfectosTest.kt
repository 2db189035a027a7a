/*
 * Covers meeting invitations and camera background effects. In the first test, Calendario's
 * request goes out as a broadcast, is sent to the invitee, and comes back as invitation broadcasts
 * and a join notification. The same path is then driven by a PC that sends an encrypted `reunion`
 * message through `mandarComo`, and the PC's mailbox is checked for the delivery report. The
 * second test selects effects on `PanelEfectos`, then reads the luma of frames from
 * `MediosLocales` at a border pixel and the centre pixel. This checks that only the background
 * changes. Setup comes from a rule chain that registers the test activity and starts the test
 * server before the compose rule.
 */
package com.talvevex.vigia.telefono.video

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.google.mlkit.common.internal.MlKitInitProvider
import com.talvevex.vigia.comun.TemaVigia
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Invitaciones a reuniones (trabajo 6 de las llamadas) y efectos de la cámara (trabajo 7). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReunionesYEfectosTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is not annotated as a rule on its own. It is the innermost link of the chain below, so
     * the server is up before the activity launches.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ServidorPrueba.arrancar()
        base
    }.around(ComposeDespierto()).around(compose)

    @After fun soltar() = soltarTodo()


    @Test
    fun invitacionDeCalendarioYDeUnPc() {
        val bea = Equipo(app, "bea")
        val pc = Equipo(app, "pc")
        quienSoy(app, "Ana", "699700001")
        quienSoy(bea, "Bea", "699700002")
        // Both phones are held on `Senal`, so each can receive the invitation and the reports.
        Senal.mantener(app)
        Senal.mantener(bea)
        val sala = "https://video.salas.example/r/0123456789abcdef#abcdefghijABCDEFGHIJ_-"
        // `inicio` is epoch milliseconds. Each invitee is given only by number.
        val evento = JSONObject().put("uid", "reunion-1").put("titulo", "Revisión").put("inicio", 1_900_000_000_000L)
            .put("url", sala).put("invitados", JSONArray().put(JSONObject().put("numero", "699700002")))
        // Calendario pide mandarla.
        app.sendBroadcast(Intent(Reuniones.ENVIAR).setPackage(app.packageName).putExtra("evento", evento.toString()), MensajeCifrado.PERMISO)
        esperar(30) { shadowOf(app).broadcastIntents.any { it.action == Reuniones.INVITACION_ENVIADA } }
        val enviada = shadowOf(app).broadcastIntents.last { it.action == Reuniones.INVITACION_ENVIADA }
        // `enviados` lists the numbers the invitation reached. Here that is only Bea.
        assertEquals(listOf("699700002"), enviada.getStringArrayListExtra("enviados"))
        // A Bea le llega al Calendario, con aviso para unirse.
        esperar(30) { shadowOf(app).broadcastIntents.any { it.action == Reuniones.INVITACION && "Revisión" in it.getStringExtra("evento")!! } }
        val llegada = JSONObject(shadowOf(app).broadcastIntents.last { it.action == Reuniones.INVITACION }.getStringExtra("evento")!!)
        // On arrival, `de` is the sender's number and `url` is the room link unchanged.
        assertEquals("699700001", llegada.getString("de"))
        assertEquals(sala, llegada.getString("url"))
        var aviso: android.app.Notification? = null
        esperar(30) {
            aviso = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .lastOrNull { it.extras.getCharSequence("android.title")?.toString() == "📅 Revisión" }
            aviso != null
        }
        // The join notification is titled "📅 " plus the meeting title and has two actions, in this
        // order.
        assertEquals(listOf("Unirse", "Añadir al calendario"), aviso!!.actions.map { it.title.toString() })

        // Una reunión creada en mi PC: la mando y el PC sabe a quién llegó.
        PcVinculado.vincular(app, Enlace(Identidad.id(pc), Identidad.pub(pc), "", "PC", p2p = true))
        val delPc = JSONObject().put("k", "reunion").put("uid", "reunion-2").put("titulo", "Desde el PC")
            .put("invitados", JSONArray().put(JSONObject().put("numero", "699700002")))
        // El PC no corre esta app: manda sin quedarse escuchando (una escucha suya vaciaría el buzón que lee la prueba).
        val mid = UUID.randomUUID().toString()
        val sobre = Sobre.cerrar(Identidad.deB64(Identidad.pub(app)), delPc.toString().toByteArray(),
            "vigia-mensaje|${Identidad.id(pc)}|${Identidad.id(app)}|$mid".toByteArray())
        // This sends the envelope as a `mensaje` with its ephemeral key, IV and ciphertext in
        // base64 fields `e`, `iv` and `x`.
        mandarComo(pc, Identidad.id(app), JSONObject().put("tipo", "mensaje").put("mid", mid)
            .put("e", Identidad.b64(sobre.efimera)).put("iv", Identidad.b64(sobre.iv)).put("x", Identidad.b64(sobre.cifrado)))
        // The PC must get a `reunion-ok` for the same `uid`, with exactly one delivered number.
        esperar(60) { buzon(pc).any { it.optString("k") == "reunion-ok" && it.optString("uid") == "reunion-2" && it.getJSONArray("enviados").length() == 1 } }
        // Bea's copy names Ana's number in `de`. The next wait checks Ana's own calendar copy,
        // which is marked with `de` "yo".
        esperar(30) { shadowOf(app).broadcastIntents.any { it.action == Reuniones.INVITACION && "Desde el PC" in it.getStringExtra("evento")!! && "\"de\":\"699700001\"" in it.getStringExtra("evento")!! } }
        // Lo último: mi Calendario la apunta como mía, y a Bea le sale el aviso.
        esperar(30) { shadowOf(app).broadcastIntents.any { it.action == Reuniones.INVITACION && "Desde el PC" in it.getStringExtra("evento")!! && "\"de\":\"yo\"" in it.getStringExtra("evento")!! } }
        esperar(30) { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.extras.getCharSequence("android.title")?.toString() == "📅 Desde el PC" } }
    }

    @Test
    fun efectosDeFondoEnLosFotogramas() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val frontal = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(frontal).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", frontal)
        // Lo que Android hace al arrancar la app: el proveedor de ML Kit del manifiesto prepara su contexto.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "${app.packageName}.mlkitinitprovider")
        var pideFoto = false
        // The first callback is the request for a photo, and the test records when it fires.
        compose.setContent { TemaVigia { PanelEfectos({ pideFoto = true }, {}) } }
        compose.onNodeWithText("Color liso").performClick()
        assertEquals(Fondo.COLOR, Filtros.fondo)

        val medios = MediosLocales(app, true)
        var ultimo: Pair<Int, Int>? = null
        // Each frame stores a pair: the luma at (2, 2) on the edge and at the centre.
        medios.video!!.addSink(VideoSink { f -> ultimo = luz(f, 2, 2) to luz(f, f.buffer.width / 2, f.buffer.height / 2) })
        // El fondo (el borde) pasa al color liso; la persona (el centro) sigue igual.
        esperar(30) { ultimo?.let { it.first == 0x24 && it.second == 200 } == true }

        // "Mi foto" sin foto la pide; con una foto roja, el fondo es la foto.
        compose.onNodeWithText("Mi foto").performScrollTo().performClick()
        assertTrue(pideFoto)
        val rojo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        val f = File(app.cacheDir, "rojo.png").apply { outputStream().use { rojo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Saving a 64×64 solid-red PNG succeeds and switches the background mode to `FOTO`.
        assertTrue(Filtros.guardarFoto(app, Uri.fromFile(f)))
        assertEquals(Fondo.FOTO, Filtros.fondo)
        // Now the edge must read between 80 and 84, while the centre stays at 200.
        esperar(30) { ultimo?.let { it.first in 80..84 && it.second == 200 } == true }
        medios.cerrar()
    }

    private fun luz(f: VideoFrame, x: Int, y: Int): Int {
        // The frame is converted to I420 so that its Y plane can be indexed directly.
        val b = f.buffer.toI420()!!
        // The row offset uses `strideY`, which can be wider than the frame. Masking with 0xFF
        // turns the signed byte into a 0–255 value.
        return b.dataY.get(y * b.strideY + x).toInt() and 0xFF
    }
}

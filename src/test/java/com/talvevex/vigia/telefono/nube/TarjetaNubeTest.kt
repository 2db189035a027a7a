package com.talvevex.vigia.telefono.nube

import android.app.job.JobParameters
import android.os.Bundle
import android.os.PersistableBundle
import android.app.job.JobScheduler
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.ContactsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.cuentaDePrueba
import com.talvevex.vigia.telefono.Contactos
import com.talvevex.vigia.telefono.MainActivity
import com.talvevex.vigia.telefono.TelefonoPrueba
import java.io.File
import java.util.UUID
import org.json.JSONArray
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** La copia cifrada de la agenda desde Teléfono → Ajustes: unir la cuenta, sincronizar y desunir. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TarjetaNubeTest {
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val ctx = TelefonoPrueba.ctx
    private lateinit var cuenta: JSONObject
    private var escenario: ActivityScenario<MainActivity>? = null

    @Before fun antes() {
        TelefonoPrueba.preparar()
        Agenda.olvidar()
        cuenta = cuentaDePrueba()
        TelefonoPrueba.contacto("Ana García", "600 111 222", favorito = true)
    }

    /** La actividad abierta se cierra con la prueba, para no dejar a Compose envíos pendientes. */
    @After fun cerrar() { escenario?.close() }

    /** Vigía Teléfono → Ajustes, donde está la tarjeta de la copia. */
    private fun ajustes() {
        escenario = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java))
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Ajustes").performClick()
        esperar("Copia de tu agenda")
    }

    private fun esperar(texto: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pulsar(texto: String) {
        esperar(texto)
        compose.onNodeWithText(texto).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** El QR que enseña la pantalla del ordenador, en el PNG que lee el escáner de pruebas. */
    private fun qr(texto: String) {
        val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 300, 300)
        val imagen = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (y in 0 until m.height) imagen.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val f = File.createTempFile("codigo-qr", ".png").apply { deleteOnExit() }
        f.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("vigia.qr", f.path)
    }

    private fun trabajos() = ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id }.sorted()

    private fun nombresEnElMovil() = Contactos.lista(ctx).map { it.nombre }.sorted()

    /** La copia tal como está en boveda.example: su versión, el documento sellado y la lista de contactos, ya abierta. */
    private fun copia(): Triple<Long, JSONObject, JSONArray> {
        val acceso = CuentaPluma.acceso(ctx)!!
        val (estado, r) = CuentaPluma.pedir("https://boveda.example/v1/vault", codigo = acceso.codigo)
        assertEquals(200, estado)
        val doc = r!!.getJSONObject("document")
        val e = doc.getJSONObject("envelope")
        val abierta = Cifrado.abrir(Cifrado.Sobre(e.getString("salt"), e.getString("nonce"), e.getString("cipher")), acceso.clave)
        return Triple(r.getLong("version"), doc, JSONObject(abierta).getJSONArray("contactos"))
    }

    private fun nombresEnLaNube() = copia().third.let { l -> List(l.length()) { l.getJSONObject(it).getString("nombre") }.sorted() }

    /** Otro móvil de la misma cuenta añade [nombre] a la copia (con teléfono, o solo con [correo]), sellada como la sella Sincro. */
    private fun otroMovilAnade(nombre: String, correo: String? = null) {
        val acceso = CuentaPluma.acceso(ctx)!!
        val (version, doc, contactos) = copia()
        contactos.put(JSONObject().put("nombre", nombre)
            .put("telefonos", if (correo == null) JSONArray().put("655 000 0${contactos.length()}0") else JSONArray())
            .put("correos", JSONArray(listOfNotNull(correo))).put("favorito", false))
        val s = Cifrado.sellar(JSONObject().put("model", "vigia-agenda-1").put("contactos", contactos).toString(), acceso.clave)
        doc.put("envelope", JSONObject().put("format", "pluma-encrypted-1").put("kdf", "scrypt-32768-8-1")
            .put("salt", s.salt).put("nonce", s.nonce).put("cipher", s.cipher))
        val (estado, _) = CuentaPluma.pedir("https://boveda.example/v1/vault", JSONObject().put("base", version).put("document", doc),
            codigo = acceso.codigo, metodo = "PUT")
        assertEquals(200, estado)
    }

    /** Corre TrabajoSincro como lo arranca el planificador con el trabajo [id]; espera a que acabe. */
    private fun correrTrabajo(id: Int) {
        val servicio = Robolectric.setupService(TrabajoSincro::class.java)
        servicio.onStartJob(JobParameters(null, null, id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        compose.waitUntil(60_000) { shadowOf(servicio).isJobFinished }
    }

    @Test
    fun unirConElQrDeBoveda() {
        ajustes()
        qr("https://otra.example/vincular")
        pulsar("Escanear el QR de Bóveda")
        esperar("Ese QR no es el de Bóveda.")
        assertFalse(CuentaPluma.vinculada(ctx))

        qr(cuenta.getString("qr"))
        pulsar("Escanear el QR de Bóveda")
        // Unida, programa los trabajos y hace enseguida la primera copia.
        esperar("Copia al día: 1 contactos")
        assertTrue(CuentaPluma.vinculada(ctx))
        assertTrue(trabajos().containsAll(listOf(7301, 7302)))
        assertEquals(listOf("Ana García"), nombresEnLaNube())
    }

    @Test
    fun unirPorCorreoConLaClaveDeRecuperacion() {
        val correo = cuenta.getString("correo")
        ajustes()
        pulsar("Con mi correo")
        val campoCorreo = hasSetTextAction() and hasText("Correo de tu cuenta")
        compose.onNode(campoCorreo).performTextInput("nadie-${UUID.randomUUID()}@correo.example")
        pulsar("Seguir")
        esperar("No hay ninguna cuenta Pluma ID con ese correo.")
        compose.onNode(campoCorreo).performTextClearance()
        compose.onNode(campoCorreo).performTextInput(correo)
        pulsar("Seguir")
        esperar("Te hemos mandado un correo a $correo")

        // Quien tiene el correo abre el enlace que le ha llegado.
        val buzon = CuentaPluma.pedir("https://plumanube.app/v1/buzon?correo=$correo", null, "").second!!
        assertEquals(200, CuentaPluma.pedir(buzon.getJSONArray("correos").getJSONObject(0).getString("enlace"), null, "").first)
        esperar("Confirmado.")

        val campoClave = hasSetTextAction() and hasText("Clave de recuperación")
        compose.onNode(campoClave).performTextInput("0000-0000-0000-0000-0000-0000-0000-0000-0000-0000-0000-0000-0000")
        pulsar("Unir")
        esperar("La clave de recuperación no abre esa cuenta de Pluma Nube.")
        assertFalse(CuentaPluma.vinculada(ctx))
        compose.onNode(campoClave).performTextClearance()
        compose.onNode(campoClave).performTextInput(cuenta.getString("recuperacion"))
        pulsar("Unir")
        esperar("Copia al día: 1 contactos")
        esperar("en tu cuenta ($correo)")
        assertNull(CuentaPluma.pendiente(ctx))
    }

    @Test
    fun sincronizarAhoraYLosTrabajosMezclanConLaCopiaCifrada() {
        CuentaPluma.vincular(ctx, cuenta.getString("qr"), null)
        ajustes()
        pulsar("Sincronizar ahora")
        esperar("Copia al día: 1 contactos")
        assertEquals(listOf("Ana García"), nombresEnLaNube())
        // En la nube solo hay cifrado.
        assertFalse(copia().second.toString().contains("Ana"))

        // Otro móvil añade a Luis y en este se añade a Marta: tras el trabajo de cambios, los dos lados tienen a los tres.
        otroMovilAnade("Luis Pérez")
        TelefonoPrueba.contacto("Marta Ruiz", "622 333 444")
        correrTrabajo(7302)
        assertEquals(listOf("Ana García", "Luis Pérez", "Marta Ruiz"), nombresEnElMovil())
        assertEquals(listOf("Ana García", "Luis Pérez", "Marta Ruiz"), nombresEnLaNube())

        // Mientras este móvil escribe a Sara, traída de la nube, otro guarda a Pedro: la subida choca (409) y se repite.
        otroMovilAnade("Sara Gil")
        TelefonoPrueba.contacto("Tomás Vidal", "633 444 555")
        var otroEscribio = false
        ctx.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                if (!otroEscribio) { otroEscribio = true; otroMovilAnade("Pedro Sanz") }
            }
        })
        pulsar("Sincronizar ahora")
        esperar("Copia al día: 6 contactos")
        assertTrue(otroEscribio)
        val todos = listOf("Ana García", "Luis Pérez", "Marta Ruiz", "Pedro Sanz", "Sara Gil", "Tomás Vidal")
        assertEquals(todos, nombresEnElMovil())
        assertEquals(todos, nombresEnLaNube())

        // Alguien que solo tiene correo llega de la nube al móvil y sigue en la copia tras otro ciclo.
        otroMovilAnade("Pilar Soto", correo = "pilar@correo.example")
        Sincro.sincronizar(ctx)
        Sincro.sincronizar(ctx)
        assertEquals((todos + "Pilar Soto").sorted(), nombresEnLaNube())
    }

    @Test
    fun desunirOlvidaLaCopiaYCancelaLosTrabajos() {
        CuentaPluma.vincular(ctx, cuenta.getString("qr"), null)
        Sincro.programar(ctx)
        Sincro.sincronizar(ctx)
        ajustes()
        esperar("Copia al día: 1 contactos")
        pulsar("Desunir")
        esperar("Escanear el QR de Bóveda")
        assertFalse(CuentaPluma.vinculada(ctx))
        assertFalse(File(ctx.filesDir, "agenda-base.json").exists())
        assertNull(Sincro.ultimo(ctx))
        assertFalse(7301 in trabajos())
        // Los contactos del móvil se quedan.
        assertEquals(listOf("Ana García"), nombresEnElMovil())
    }
}

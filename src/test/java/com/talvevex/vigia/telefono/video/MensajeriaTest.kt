/*
 * Tests the encrypted messaging path end to end against the test server: a content provider that
 * checks contacts, sends messages and acks and signs uploads, QR verification of a contact's key,
 * and pairing a PC that then gets a copy of what is sent. The last test checks the envelope and
 * request-signing rules directly. Devices are separate `Equipo` identities in the same process.
 * The received results are read back from Robolectric's recorded broadcasts, the PC's mailbox or
 * the screen. `qr` writes a PNG and points the `vigia.qr` property at it, so it must run before
 * each scan button is pressed.
 */
package com.talvevex.vigia.telefono.video

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.Familia
import com.talvevex.vigia.comun.TemaVigia
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Mensajes cifrados para Vigía Mensajes, verificar por QR, emparejar un PC (trabajos 5 a 7) y las reglas del cifrado. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MensajeriaTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is not annotated as a rule on its own. It runs innermost in the chain below, so the
     * activities are registered and the server is started before it launches its activity.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** La actividad de las pruebas, y las de Teléfono y Mensajes (Familia las busca), se dan de alta antes. */
    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule { base, _ ->
        for (c in listOf(ComponentActivity::class.java.name, AppVigia.TELEFONO.actividad, AppVigia.MENSAJES.actividad))
            // `addActivityIfNotPresent` lets the chain run for every test without registering an
            // activity twice.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app.packageName, c))
        ServidorPrueba.arrancar()
        // The setup runs when the rule is applied, and the test statement is passed on unchanged.
        base
    }.around(ComposeDespierto()).around(compose)

    @After fun soltar() = soltarTodo()


    /**
     * This scans every broadcast recorded since the test began, not only new ones. A match from
     * earlier in the test also counts.
     */
    private fun difundido(accion: String, cond: (android.content.Intent) -> Boolean) =
        shadowOf(app).broadcastIntents.any { it.action == accion && cond(it) }

    @Test
    fun mensajeCifradoDeUnMovilAOtroParaMensajes() {
        val bea = Equipo(app, "bea")
        quienSoy(app, "Ana", "699200001")
        quienSoy(bea, "Bea", "699200002")
        // Bea is held on `Senal` before anything is sent to her. The delivery wait below depends
        // on her side being up.
        Senal.mantener(bea)
        // The authority is the Teléfono package name plus `.mensajeria`. `setupContentProvider`
        // registers the provider under exactly that authority, so `contentResolver.call` on this
        // URI reaches it.
        val uri = Uri.parse("content://${Familia.paqueteDe(app, AppVigia.TELEFONO)}.mensajeria")
        Robolectric.setupContentProvider(MensajeriaProvider::class.java, uri.authority)
        val r = app.contentResolver

        // A formatted number ("+34 699 200 002") still matches Bea's "699200002". Her key is known
        // but not yet verified, because no QR check has been done.
        val tiene = r.call(uri, "tiene", "+34 699 200 002", null)!!
        assertTrue(tiene.getBoolean("tiene"))
        assertFalse(tiene.getBoolean("verificado"))
        // An unknown number still returns a bundle, with `tiene` set to false.
        assertFalse(r.call(uri, "tiene", "699200999", null)!!.getBoolean("tiene"))

        // The caller picks the `mid`. It comes back unchanged on the received broadcast and is
        // what the ack below refers to.
        val enviar = Bundle().apply { putString("texto", "Hola, Bea"); putString("mid", "mid-0000001") }
        assertTrue(r.call(uri, "enviar", "699200002", enviar)!!.getBoolean("ok"))
        esperar { difundido(MensajeCifrado.RECIBIDO) { it.getStringExtra("texto") == "Hola, Bea" } }
        val llegado = shadowOf(app).broadcastIntents.last { it.action == MensajeCifrado.RECIBIDO }
        // `numero` is the sender's own number as Ana saved it, without spaces or prefix.
        assertEquals("699200001", llegado.getStringExtra("numero"))
        assertEquals("mid-0000001", llegado.getStringExtra("mid"))

        // Control messages carry a kind `k` and a JSON `datos` string. An ack names the `mid` it
        // confirms.
        val acuse = Bundle().apply { putString("k", "acuse"); putString("datos", """{"mid":"mid-0000001"}""") }
        assertTrue(r.call(uri, "control", "699200002", acuse)!!.getBoolean("ok"))
        esperar { difundido(MensajeCifrado.CONTROL) { it.getStringExtra("k") == "acuse" && "mid-0000001" in it.getStringExtra("datos")!! } }

        // La firma que pide Mensajes vale para subir un adjunto.
        val q = r.call(uri, "firma", "adjunto", null)!!.getString("q")!!
        // The provider returns only a query string. Appending it to the upload URL is enough for a
        // three-byte PUT to be accepted with 200.
        val subida = OkHttpClient().newCall(Request.Builder().url("https://video.backend.example/v1/adjunto?$q")
            .put(byteArrayOf(1, 2, 3).toRequestBody("application/octet-stream".toMediaType())).build()).execute()
        assertEquals(200, subida.code)
    }

    /** Un QR como el que enseña la pantalla del otro, en un PNG que el escáner de pruebas lee. */
    private fun qr(texto: String) {
        // This builds a 400×400 module matrix. Each module is then painted as a black or white
        // pixel.
        val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 400, 400)
        val imagen = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (y in 0 until m.height) imagen.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        // A new temp file is made per call and removed when the JVM exits.
        val f = File.createTempFile("codigo-qr", ".png").apply { deleteOnExit() }
        f.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Each call overwrites the property, so the next scan reads the most recent QR.
        System.setProperty("vigia.qr", f.path)
    }

    private fun esperarTexto(t: String) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun verificarEnPersonaPorQr() {
        val bea = Equipo(app, "bea")
        val eva = Equipo(app, "eva")
        // Bea starts as a known but unverified link. Only a matching QR should flip `verificado`.
        Enlaces.anadir(app, Enlace(Identidad.id(bea), Identidad.pub(bea), "699300002", "Bea", verificado = false))
        compose.setContent { TemaVigia { VerificarEnPersona() } }

        compose.onNodeWithText("🔒 Verificar en persona (QR)").performClick()
        compose.onNodeWithContentDescription("Tu QR de Vigía").assertExists()
        // El id de Bea con la clave de otra: no vale.
        qr("vigia-verificar:${Identidad.id(bea)}.${Identidad.pub(eva)}")
        compose.onNodeWithText("📷 Escanear el QR de la otra persona").performSemanticsAction(SemanticsActions.OnClick)
        esperarTexto("Ese QR no es de Vigía.")
        compose.onNodeWithText("Entendido").performClick()
        assertFalse(Enlaces.porId(app, Identidad.id(bea))!!.verificado)

        // Bea's own QR text carries her real id and key, so this scan should verify her.
        qr(VerificarQr.miTexto(bea))
        compose.onNodeWithText("🔒 Verificar en persona (QR)").performClick()
        compose.onNodeWithText("📷 Escanear el QR de la otra persona").performSemanticsAction(SemanticsActions.OnClick)
        esperarTexto("✔ Bea verificado")
        assertTrue(Enlaces.porId(app, Identidad.id(bea))!!.verificado)
    }

    @Test
    fun emparejarPcQueRecibeMisMensajes() {
        val pc = Equipo(app, "pc")
        val bea = Equipo(app, "bea")
        quienSoy(app, "Ana", "699400001")
        quienSoy(bea, "Bea", "699400002")
        compose.setContent { TemaVigia { EmparejarPc() } }

        // A verification QR, even for the PC's own identity, is refused here. Pairing only accepts
        // the `vigia-pc:` prefix.
        qr("vigia-verificar:${Identidad.id(pc)}.${Identidad.pub(pc)}")
        compose.onNodeWithText("💻 Emparejar con el Vigía del PC (QR)").performClick()
        esperarTexto("Ese QR no es de Vigía Correo del PC.")
        compose.onNodeWithText("Vale").performClick()

        // The form is `vigia-pc:<id>.<pub>.<name>`, with the name URL-encoded: "Mi PC" becomes
        // "Mi+PC", and the screen shows it decoded.
        qr("vigia-pc:${Identidad.id(pc)}.${Identidad.pub(pc)}.${URLEncoder.encode("Mi PC", "UTF-8")}")
        compose.onNodeWithText("💻 Emparejar con el Vigía del PC (QR)").performClick()
        esperarTexto("✔ «Mi PC» emparejado")
        compose.onNodeWithText("💻 Mi PC").assertExists()
        assertTrue(Equipos.mios(app).any { it.id == Identidad.id(pc) })

        // El PC recibe mis datos y la copia de lo que mando.
        assertTrue(MensajeCifrado.enviar(app, "699400002", "Para Bea"))
        // The PC's mailbox must hold both a `pc-vinculado` entry naming Ana and a `copia` whose
        // `d.t` is the text sent to Bea.
        esperar(60) {
            val l = buzon(pc)
            l.any { it.optString("k") == "pc-vinculado" && it.optString("nombre") == "Ana" } &&
                l.any { it.optString("k") == "copia" && it.getJSONObject("d").optString("t") == "Para Bea" }
        }
    }

    @Test
    fun unSobreTocadoOUnaFirmaFalsaNoValen() {
        val bea = Equipo(app, "bea")
        // The associated data follows `vigia-mensaje|<from>|<to>|<mid>`. Opening must be given
        // exactly the same bytes.
        val ad = "vigia-mensaje|a|b|m-000001".toByteArray()
        val c = Sobre.cerrar(Identidad.deB64(Identidad.pub(bea)), "secreto".toByteArray(), ad)
        fun abrir(x: Sobre.Cerrado, d: ByteArray) = Sobre.abrir(Identidad.semilla(bea), Identidad.deB64(Identidad.pub(bea)), x, d)
        assertEquals("secreto", String(abrir(c, ad)!!))
        // Changing one byte of the ciphertext makes `abrir` return null rather than throw. The
        // next three lines do the same for the IV, a different `mid` in the associated data, and
        // the wrong recipient's keys.
        assertNull(abrir(Sobre.Cerrado(c.efimera, c.iv, c.cifrado.copyOf().also { it[2] = (it[2] + 1).toByte() }), ad))
        assertNull(abrir(Sobre.Cerrado(c.efimera, c.iv.copyOf().also { it[0] = (it[0] + 1).toByte() }, c.cifrado), ad))
        assertNull(abrir(c, "vigia-mensaje|a|b|m-000002".toByteArray()))
        assertNull(Sobre.abrir(Identidad.semilla(app), Identidad.deB64(Identidad.pub(app)), c, ad))

        val http = OkHttpClient()
        fun codigo(q: String) = http.newCall(Request.Builder()
            .url("https://video.servicio.example/v1/directorio?h=${"0".repeat(64)}&$q").build()).execute().use { it.code }
        val q = Senal.autenticacion(app, "directorio")
        // The correctly signed query gets 404, while every altered one below gets 401. This shows
        // the signature itself was accepted here.
        assertEquals(404, codigo(q))
        val f = q.substringAfter("&f=")
        // The signature is taken from `f`, URL-decoded and base64-decoded, and byte 5 is changed.
        // It is then re-encoded and swapped into the query.
        val firma = Identidad.deB64(URLDecoder.decode(f, "UTF-8")).also { it[5] = (it[5] + 1).toByte() }
        assertEquals(401, codigo(q.replace("&f=$f", "&f=" + Identidad.b64(firma))))
        // Firmada para otro uso, o con la clave de otro.
        assertEquals(401, codigo(Senal.autenticacion(app, "senal")))
        val pub = q.substringAfter("pub=").substringBefore('&')
        // The signature is left as it is, but `pub` is replaced with Bea's key. A signature that
        // doesn't match the key it claims fails.
        assertEquals(401, codigo(q.replace("pub=$pub", "pub=" + URLEncoder.encode(Identidad.pub(bea), "UTF-8"))))
    }
}

/*
 * Tests the Pluma account card in Compose against the test server. It covers signing in by email,
 * with a confirmation link and a recovery key, then signing out. It also covers signing in by
 * scanning a Bóveda QR code, with a foreign QR code rejected first. Helpers create a fresh account
 * and count the devices linked on the server. Since linking and unlinking happen on a background
 * thread, the tests poll both the UI text and the server until the expected state appears.
 */
package com.talvevex.vigia.nube

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.TemaVigia
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Una cuenta nueva en el servidor de pruebas, como la crea Bóveda: {correo, recuperacion, qr}. */
internal fun cuentaDePrueba(): JSONObject {
    // Each call starts the server as well, so it can be used before any other setup. A random
    // address keeps every test's account separate.
    ServidorPrueba.arrancar()
    val correo = "pluma-${UUID.randomUUID()}@correo.example"
    // pedir returns a pair: .first is the HTTP status and .second is the JSON body. Account
    // creation sends an empty code.
    return CuentaPluma.pedir("https://plumanube.app/v1/cuentas", JSONObject().put("correo", correo), "", "POST").second!!
}

/** Los equipos que la cuenta tiene vinculados en el servidor. */
internal fun equipos(codigo: String) =
    CuentaPluma.pedir("https://plumanube.app/v1/equipos", null, codigo).second!!.getJSONArray("equipos").length()

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TarjetaPlumaTest {
    // This rule has no @Rule of its own; it runs as the innermost link of the chain below.
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** La actividad de Compose de las pruebas no está en el manifiesto de la app: se da de alta antes. */
    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule { base, _ ->
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Registers the test activity with Robolectric's package manager only if it is missing,
        // then returns the base statement unchanged.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        base
    }.around(ComposeDespierto()).around(compose)

    // Counts how many times the card asks for a sync. Each test expects exactly one after a
    // successful sign-in.
    private var sincronizadas = 0

    private fun tarjeta() = compose.setContent {
        TemaVigia { TarjetaPluma(compose.activity, "Tus citas van cifradas.", null, false, null, { sincronizadas++ }) }
    }

    private fun esperar(texto: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Espera a que el hilo de fondo de vincular/desvincular llegue al servidor. */
    private fun esperarEquipos(codigo: String, n: Int) {
        val hasta = System.currentTimeMillis() + 10_000
        // Polls the server every 100 ms and fails the test if 10 seconds pass before the count
        // matches.
        while (equipos(codigo) != n) { assertTrue(System.currentTimeMillis() < hasta); Thread.sleep(100) }
    }

    @Test
    fun entrarPorCorreoConfirmarYSalir() {
        val cuenta = cuentaDePrueba()
        val correo = cuenta.getString("correo")
        tarjeta()
        compose.onNodeWithText("Con mi correo").performClick()
        compose.onNodeWithText("Tu correo").performTextInput(correo)
        compose.onNodeWithText("Seguir").performClick()
        esperar("Te hemos mandado un correo a $correo")
        // La espera queda guardada: vuelve tras reiniciar la app.
        assertEquals(correo, CuentaPluma.pendiente(compose.activity)?.first)

        // Quien corre la prueba abre el enlace del correo.
        val buzon = CuentaPluma.pedir("https://plumanube.app/v1/buzon?correo=$correo", null, "").second!!
        // Reads the mailbox of the test server and opens the link in the first email, which must
        // answer 200. The card then shows "Confirmado.".
        assertEquals(200, CuentaPluma.pedir(buzon.getJSONArray("correos").getJSONObject(0).getString("enlace"), null, "").first)
        esperar("Confirmado.")

        // A recovery key that does not belong to this account must show an error and leave the
        // phone unlinked.
        compose.onNodeWithText("Clave de recuperación").performTextInput("0000-0000-0000-0000-0000-0000-0000-0000-0000-0000-0000-0000-0000")
        compose.onNodeWithText("Entrar").performClick()
        esperar("La clave de recuperación no abre esa cuenta de Pluma Nube.")
        assertFalse(CuentaPluma.vinculada(compose.activity))

        compose.onNodeWithText("Clave de recuperación").performTextClearance()
        compose.onNodeWithText("Clave de recuperación").performTextInput(cuenta.getString("recuperacion"))
        compose.onNodeWithText("Entrar").performClick()
        esperar("Has entrado con tu cuenta de miscuentas.example ($correo)")
        assertTrue(CuentaPluma.vinculada(compose.activity))
        // A successful sign-in clears the saved pending email.
        assertEquals(null, CuentaPluma.pendiente(compose.activity))
        assertEquals(1, sincronizadas)
        esperarEquipos(cuenta.getString("qr"), 1)
        // El móvil apunta el id de su equipo cuando la nube le contesta; sin él, «Salir» no lo daría de baja.
        val hasta = System.currentTimeMillis() + 10_000
        // Polls the "pluma" preferences for the "equipo" key, with the same 10-second limit.
        while (compose.activity.getSharedPreferences("pluma", 0).getString("equipo", null) == null) {
            assertTrue(System.currentTimeMillis() < hasta); Thread.sleep(100)
        }

        compose.onNodeWithText("Salir").performClick()
        esperar("Entra con tu cuenta de miscuentas.example")
        assertFalse(CuentaPluma.vinculada(compose.activity))
        esperarEquipos(cuenta.getString("qr"), 0)
    }

    /** Un QR como el que enseña una pantalla, en un PNG que el escáner de pruebas lee. */
    private fun qr(texto: String) {
        // Encodes the text as a 300×300 QR matrix.
        val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 300, 300)
        val imagen = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        // Copies each matrix cell into one pixel, black for set and white for unset.
        for (x in 0 until m.width) for (y in 0 until m.height) imagen.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val f = File.createTempFile("codigo-qr", ".png").apply { deleteOnExit() }
        f.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The system property "vigia.qr" points at the PNG file, which the test scanner reads.
        System.setProperty("vigia.qr", f.path)
    }

    @Test
    fun entrarConElQrDeBovedaYRechazarOtroQr() {
        val cuenta = cuentaDePrueba()
        tarjeta()
        // A QR code with an unrelated link is rejected, and the phone stays unlinked.
        qr("https://otra.example/vincular")
        compose.onNodeWithText("Leer el QR de Bóveda").performClick()
        esperar("Ese QR no es el de Bóveda. En Bóveda del ordenador: vincular el móvil.")
        assertFalse(CuentaPluma.vinculada(compose.activity))

        qr(cuenta.getString("qr"))
        compose.onNodeWithText("Leer el QR de Bóveda").performClick()
        esperar("Has entrado con tu cuenta de miscuentas.example.")
        assertTrue(CuentaPluma.vinculada(compose.activity))
        assertEquals(1, sincronizadas)
        esperarEquipos(cuenta.getString("qr"), 1)
    }
}

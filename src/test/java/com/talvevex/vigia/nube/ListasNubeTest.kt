/*
 * Tests ListasNube against a TSV list that the test server serves from its folder. The first
 * update downloads the whole list, and later updates apply only the lines appended since. The
 * second test adds more entries than one update fetches. The first update must keep what it
 * downloaded, and the next update must continue from there.
 */
package com.talvevex.vigia.nube

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ListasNubeTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun bajaDominiosYUrlsYLuegoSoloLosCambios() {
        ServidorPrueba.arrancar()
        val listas = File(ServidorPrueba.carpeta, "listas.tsv")
        // Each line is a kind, an action, a target and a category. The categories phishing,
        // malware-x and scam are expected back as phishing, malware and estafa.
        listas.appendText("dominio\tbloquear\ttimo-nube.example\tphishing\ndominio\tbloquear\tvirus-nube.example\tmalware-x\n" +
            "url\tbloquear\tpago-nube.example/cobro\tscam\n")
        ListasNube.iniciar(ctx)
        ListasNube.actualizar(ctx)
        assertEquals("phishing" to "nube de Vigía", ListasNube.buscar("https://cuenta.timo-nube.example/entrar"))
        assertEquals("malware" to "nube de Vigía", ListasNube.buscar("virus-nube.example"))
        assertEquals("estafa" to "nube de Vigía", ListasNube.buscar("https://www.pago-nube.example/cobro/?ref=1"))
        assertNull(ListasNube.buscar("https://pago-nube.example/otra"))

        // The permitir and quitar lines are appended after the first update, so only the second
        // actualizar sees them. Both domains must then come out of the lookup.
        listas.appendText("dominio\tpermitir\ttimo-nube.example\ndominio\tquitar\tvirus-nube.example\n")
        ListasNube.actualizar(ctx)
        assertNull(ListasNube.buscar("https://cuenta.timo-nube.example/entrar"))
        assertNull(ListasNube.buscar("virus-nube.example"))
        // The URL entry is not touched by the new lines and still matches.
        assertEquals("estafa" to "nube de Vigía", ListasNube.buscar("https://pago-nube.example/cobro"))
    }

    @Test
    fun conMasDeCuarentaPaginasSeGuardaLoBajadoYLaSiguienteVezSigue() {
        ServidorPrueba.arrancar()
        val listas = File(ServidorPrueba.carpeta, "listas.tsv")
        // Keeps the list as it was, so the finally block can put it back.
        val antes = if (listas.exists()) listas.readText() else ""
        // 20,501 domains, from d0 to d20500.
        val dominios = (0..20_500).map { "d$it.paginas-nube.example" }
        listas.appendText(dominios.joinToString("") { "dominio\tbloquear\t$it\tphishing\n" })
        try {
            ListasNube.iniciar(ctx)
            ListasNube.actualizar(ctx)
            assertEquals("phishing" to "nube de Vigía", ListasNube.buscar(dominios.first()))
            // After one update the last domain has not arrived yet. The second update continues
            // from the saved point and brings it.
            assertNull(ListasNube.buscar(dominios.last()))
            ListasNube.actualizar(ctx)
            assertEquals("phishing" to "nube de Vigía", ListasNube.buscar(dominios.last()))
        } finally {
            // Se quitan, para que las demás pruebas bajen la lista entera de una vez.
            listas.writeText(antes + dominios.joinToString("") { "dominio\tquitar\t$it\n" })
        }
    }
}

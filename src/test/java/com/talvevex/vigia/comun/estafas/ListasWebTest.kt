/*
 * Serves a tab-separated list through the test server and loads it with ListasWeb.actualizar. It
 * then checks that buscar and analizarMensaje use the list and that the list is saved to
 * listas-web.json. A second update, after rows are appended, must apply a removal while keeping
 * the other entry.
 */
package com.talvevex.vigia.comun.estafas

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ListasWebTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun bajaLasListasYLuegoSoloLosCambios() {
        ServidorPrueba.arrancar()
        val listas = File(ServidorPrueba.carpeta, "listas.tsv")
        listas.writeText("dominio\tbloquear\testafa-banco.example\tphishing\nurl\tbloquear\tacorta.example/xyz\tmalware\n")
        assertTrue(ListasWeb.actualizar(ctx, ya = true))
        assertEquals("phishing" to "Vigía", ListasWeb.buscar("https://login.estafa-banco.example/entrar"))
        assertEquals("malware" to "Vigía", ListasWeb.buscar("http://acorta.example/xyz"))
        val r = analizarMensaje("Tu factura: https://www.acorta.example/xyz?id=1", ListasWeb.comoListas(ctx))
        assertEquals("peligroso", r.enlaces.single().estado)
        assertEquals(Veredicto.ESTAFA, r.veredicto)
        assertTrue(File(ctx.filesDir, "listas-web.json").isFile)

        // The row is appended, not rewritten, so the second actualizar must apply "quitar" on top
        // of the stored list.
        listas.appendText("dominio\tquitar\testafa-banco.example\n")
        assertTrue(ListasWeb.actualizar(ctx, ya = true))
        assertNull(ListasWeb.buscar("https://login.estafa-banco.example/entrar"))
        assertEquals("malware" to "Vigía", ListasWeb.buscar("http://acorta.example/xyz"))
    }
}

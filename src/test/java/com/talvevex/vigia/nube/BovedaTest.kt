/*
 * Runs one encrypted calendar copy through Baul against the test server: an empty read, a save,
 * and a read that shows the new content and the next version. It then shows that a save based on
 * an outdated read throws Baul.Conflicto. An access code the server has not registered fails with
 * an IOException that carries a user-facing message.
 */
package com.talvevex.vigia.nube

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.nube.Copia
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BovedaTest {
    private val codigo = "A".repeat(43)
    /**
     * The code and the key both come from the same string through Copia.CALENDARIO, so this access
     * matches the one registered with darDeAlta below.
     */
    private val acceso = CuentaPluma.Acceso(Copia.CALENDARIO.codigo(codigo), Copia.CALENDARIO.clave(codigo))

    @Test
    fun guardaLaCopiaCifradaYLaLeeConSuVersion() {
        ServidorPrueba.arrancar()
        ServidorPrueba.darDeAlta(acceso.codigo)
        // Before anything is saved, the read has null content but still has a version, and the
        // first save is based on that version.
        val vacia = Baul.leer(acceso, Copia.CALENDARIO)
        assertNull(vacia.contenido)

        Baul.guardar(acceso, vacia, JSONObject().put("model", Copia.CALENDARIO.modelo).put("citas", 2))
        val leida = Baul.leer(acceso, Copia.CALENDARIO)
        assertEquals(2, leida.contenido!!.getInt("citas"))
        // A successful save moves the version up by exactly one. For example, version v read here
        // becomes v + 1.
        assertEquals(vacia.version + 1, leida.version)

        // Lo guardado desde la versión ya superada choca; un código que la nube no conoce no entra.
        assertThrows(Baul.Conflicto::class.java) { Baul.guardar(acceso, vacia, JSONObject().put("model", Copia.CALENDARIO.modelo)) }
        // Only the code is wrong here; the key is kept. So the rejection comes from the unknown
        // account, not from decryption.
        val e = assertThrows(IOException::class.java) { Baul.leer(CuentaPluma.Acceso("desconocido", acceso.clave), Copia.CALENDARIO) }
        assertEquals("La nube no acepta la cuenta. Vuelve a entrar con Pluma ID.", e.message)
    }
}

/*
 * Tests the end-to-end encryption of the copies shared across devices. A contact book saved by
 * another device must be unreadable on the server, decrypted on this phone, and ignored when it is
 * sealed with another key. For the calendar, a sync that meets a concurrent save from another
 * device must reread the copy, merge it and try again. A listener on Almacen places that competing
 * save in the middle of the sync.
 */
package com.talvevex.vigia.nube

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.calendario.Almacen
import com.talvevex.vigia.calendario.Sincro
import com.talvevex.vigia.comun.nube.Copia
import javax.crypto.AEADBadTagException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CopiaCifradaTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a contact-book copy with one contact that has no phones and one email. It includes
     * the "model" field that Copia.AGENDA expects.
     */
    private fun agenda(nombre: String, correo: String) = JSONObject().put("model", Copia.AGENDA.modelo).put("contactos",
        JSONArray().put(JSONObject().put("nombre", nombre).put("telefonos", JSONArray()).put("correos", JSONArray().put(correo))))

    @Test
    fun laAgendaQueGuardaOtroEquipoLlegaCifradaYSeLeeDescifrada() {
        val cuenta = cuentaDePrueba()
        CuentaPluma.vincular(ctx, cuenta.getString("qr"), null)
        val acceso = CuentaPluma.acceso(ctx, Copia.AGENDA)!!
        // Otro equipo de la misma cuenta guarda la agenda.
        Baul.guardar(acceso, Baul.leer(acceso, Copia.AGENDA), agenda("Ana Gil", "ana@correo.example"))
        // Fetches the raw vault from the server with the access code alone. The name must not
        // appear in it, which shows the contact book is stored encrypted.
        val enLaNube = CuentaPluma.pedir("https://almacen.example/v1/vault", null, acceso.codigo).second.toString()
        assertFalse(enLaNube.contains("Ana"))

        // actualizar returns 1 here, after the one contact is pulled. buscarCorreo then finds that
        // contact by part of its surname.
        assertEquals(1, AgendaVigia.actualizar(ctx))
        assertEquals(listOf("Ana Gil" to "ana@correo.example"), AgendaVigia.buscarCorreo(ctx, "gil"))

        // Una copia sellada con otra clave no se abre, y la agenda local se queda como estaba.
        val ajena = CuentaPluma.Acceso(acceso.codigo, "otra clave")
        // This save uses the real code but a different key, and it is built from version 1 with no
        // content rather than from a fresh read.
        Baul.guardar(ajena, Baul.Leido(1, null, null), agenda("Intruso", "x@correo.example"))
        // When the copy is opened with the phone's key, the authentication tag fails. The contact
        // book from the earlier update stays unchanged.
        assertThrows(AEADBadTagException::class.java) { AgendaVigia.actualizar(ctx) }
        assertEquals(listOf("Ana Gil" to "ana@correo.example"), AgendaVigia.correosConocidos(ctx))
    }

    @Test
    fun elCalendarioSeReleeSeMezclaYSeReintentaTrasUn409() {
        CuentaPluma.vincular(ctx, cuentaDePrueba().getString("qr"), null)
        val acceso = CuentaPluma.acceso(ctx, Copia.CALENDARIO)!!
        // Three events, one hour apart: a starts at 0 ms, b at 3,600,000 ms and c at 7,200,000 ms.
        val (a, b, c) = listOf("Mía", "Del portátil", "De la tableta").mapIndexed { i, t -> Evento(titulo = t, inicio = i * 3_600_000L) }
        Almacen.escribir(ctx, listOf(a))
        // Before the sync, the phone holds only a and the cloud holds only b.
        Baul.guardar(acceso, Baul.leer(acceso, Copia.CALENDARIO), Almacen.json(listOf(b)))
        // Mientras este móvil mezcla, otro equipo guarda antes que él: su guardado choca (409).
        var otro = true
        // The listener runs on an Almacen write during the sync, and the flag makes it act only
        // once. It saves b and c from another device, so the phone's next save is based on an
        // outdated version.
        val oyente = {
            if (otro) { otro = false; Baul.guardar(acceso, Baul.leer(acceso, Copia.CALENDARIO), Almacen.json(listOf(b, c))) }
        }
        Almacen.oyentes.add(oyente)
        try {
            // After the conflict, Sincro rereads the cloud, merges a with b and c, and reports 3
            // events.
            assertEquals(3, Sincro.sincronizar(ctx))
        } finally {
            Almacen.oyentes.remove(oyente)
        }
        // Checks that the competing save really happened during the sync.
        assertFalse(otro)
        val enLaNube = Baul.leer(acceso, Copia.CALENDARIO).contenido!!.getJSONArray("eventos")
        // The cloud copy and the local store both end up with the same three uids.
        assertEquals(setOf(a.uid, b.uid, c.uid), (0 until enLaNube.length()).map { enLaNube.getJSONObject(it).getString("uid") }.toSet())
        assertEquals(setOf(a.uid, b.uid, c.uid), Almacen.todos(ctx).map { it.uid }.toSet())
    }
}

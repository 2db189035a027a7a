/*
 * Feeds the broadcasts through which Vía Vigía messages reach Mensajes. CIFRADO_RECIBIDO carries a
 * text, and CONTROL_RECIBIDO carries control messages of kind "acuse", "escribiendo" or "borrar"
 * with JSON data. Both are sent to the app's own package and restricted by the COMPARTIR
 * permission. The tests check the stored SMS rows, the per-message state in Extras, Sms and
 * Grupos, and the notifications, whose text begins with "🔒". Handling is asynchronous, so each
 * result is polled with SmsPrueba.esperar.
 */
package com.talvevex.vigia.mensajes

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Lo que llega por Vía Vigía: Vigía Teléfono lo descifra y se lo pasa a Mensajes por broadcast. */
@RunWith(AndroidJUnit4::class)
class ViaVigiaTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before
    fun preparar() {
        SmsPrueba.registrar()
        SmsPrueba.permisos(ctx)
        SmsPrueba.predeterminada(ctx)
    }

    /**
     * setPackage keeps the broadcast inside the app. The permission argument means only receivers
     * holding COMPARTIR get it.
     */
    private fun recibir(accion: String, extras: Intent.() -> Unit) = ctx.sendBroadcast(
        Intent("com.talvevex.vigia.mensajes.$accion").setPackage(ctx.packageName).apply(extras),
        "com.talvevex.vigia.permission.COMPARTIR",
    )

    /**
     * mid is the message's id on the channel, needed for later acks and remote deletes. extras
     * adds flags such as "saliente", "grupo" or "yo".
     */
    private fun cifrado(de: String, texto: String, mid: String? = null, extras: Intent.() -> Unit = {}) =
        recibir("CIFRADO_RECIBIDO") { putExtra("numero", de).putExtra("texto", texto).putExtra("mid", mid).apply(extras) }

    /**
     * k names the control kind; datos travels as a JSON string.
     */
    private fun control(de: String, k: String, datos: JSONObject) =
        recibir("CONTROL_RECIBIDO") { putExtra("numero", de).putExtra("k", k).putExtra("datos", datos.toString()) }

    private fun sms() = SmsPrueba.filas(ctx, "content://sms")

    /** El aviso de esta prueba, por su texto: el de otra que aún acaba no cuenta. */
    private fun aviso(texto: String) = avisos.allNotifications.singleOrNull { it.extras.getString("android.text") == texto }

    @Test
    fun unTextoCifradoSeGuardaMarcadoYSeAvisa() {
        cifrado("+34600111222", "Nos vemos a las ocho", "mid-1")
        SmsPrueba.esperar("el aviso") { aviso("🔒 Nos vemos a las ocho") != null }
        val fila = sms().single { it["body"] == "Nos vemos a las ocho" }
        assertEquals(listOf("+34600111222", "1"), listOf(fila["address"], fila["type"]))
        // The thread id from the provider row is what Sms.mensajes reads the conversation by.
        val hilo = fila["thread_id"]!!.toLong()
        val m = Sms.mensajes(ctx, hilo).single { it.texto == "Nos vemos a las ocho" }
        assertTrue(m.cifrado)
        // The channel id is stored against the message's key so later controls can find it.
        assertEquals("mid-1", Extras.mid(ctx, m.clave))
        // Lo que se mandó desde el PC se guarda como propio (y cifrado, lo último que hace).
        cifrado("+34600111222", "Esto lo escribí en el PC") { putExtra("saliente", true) }
        SmsPrueba.esperar("el enviado desde el PC") { Sms.mensajes(ctx, hilo).any { it.texto == "Esto lo escribí en el PC" && it.cifrado } }
        // With "saliente" the row is stored as sent (type 2), not received.
        assertEquals("2", sms().single { it["body"] == "Esto lo escribí en el PC" }["type"])
    }

    @Test
    fun losAcusesElEscribiendoYElBorradoRemotoLlegan() {
        // A sent message 5000 ms old; the last path segment of its URI is its row id, and "s" plus
        // that id is its key in Extras.
        val mio = SmsPrueba.insertarSms(ctx, "+34600111222", "¿Has llegado?", 2, 5000).lastPathSegment
        Extras.recordar(ctx, "s$mio", "mid-mio", "+34600111222", true)
        // An "acuse" carries the new state in "e" and the acknowledged mids in "m".
        control("+34600111222", "acuse", JSONObject().put("e", Extras.LEIDO).put("m", JSONArray().put("mid-mio")))
        SmsPrueba.esperar("leído") { Extras.estado(ctx, "s$mio") == Extras.LEIDO }

        control("+34600111222", "escribiendo", JSONObject())
        SmsPrueba.esperar("escribiendo") { Extras.escribiendo("+34600111222") }

        cifrado("+34600111222", "Borra esto", "mid-suyo")
        SmsPrueba.esperar("recibido") { aviso("🔒 Borra esto") != null }
        // Otro número no puede borrarlo; el suyo sí, y solo lo que mandó él.
        control("+34699000000", "borrar", JSONObject().put("m", JSONArray().put("mid-suyo")))
        // The sender lists its own mid and also the one of the message it received. Only its own
        // message goes, and the check below shows the sent row surviving.
        control("+34600111222", "borrar", JSONObject().put("m", JSONArray().put("mid-suyo").put("mid-mio")))
        SmsPrueba.esperar("borrado") { sms().none { it["body"] == "Borra esto" } }
        assertEquals("¿Has llegado?", sms().single { it["_id"] == mio }["body"])
    }

    @Test
    fun unMensajeDeGrupoCreaElGrupoYSeGuarda() {
        // "n" is the group's name and "m" its members. "yo" marks the receiving phone's own number
        // among them.
        val g = JSONObject().put("id", "0123456789abcdef").put("n", "Familia")
            .put("m", JSONArray(listOf("+34600111222", "+34611222333", "+34622333444")))
        cifrado("+34600111222", "Cena el sábado") { putExtra("grupo", g.toString()).putExtra("yo", "+34622333444") }
        SmsPrueba.esperar("el aviso") { aviso("🔒 +34600111222: Cena el sábado") != null }
        // Group notifications use the group name as title and put the sender before the text.
        assertEquals("👥 Familia", aviso("🔒 +34600111222: Cena el sábado")!!.extras.getString("android.title"))
        val grupo = Grupos.porId(ctx, "0123456789abcdef")!!
        // The own number ("yo") is left out: three listed members become two stored.
        assertEquals(listOf("+34600111222", "+34611222333"), grupo.miembros)
        // The group's conversation has the address "grupo:" plus the id and shares the group's
        // thread.
        assertEquals(grupo.hilo, Sms.conversaciones(ctx).single { it.direccion == "grupo:0123456789abcdef" }.hilo)
        assertEquals("Cena el sábado", Sms.mensajes(ctx, grupo.hilo).single().texto)
        // Quien no es del grupo no lo cambia.
        assertNull(Grupos.recibido(ctx, "+34699000000", g.put("n", "Otro"), "", "Ahora el grupo es mío", emptyList(), 0L))
        assertEquals("Familia", Grupos.porId(ctx, "0123456789abcdef")!!.nombre)
        assertNull(Grupos.porDireccion(ctx, "+34699000000"))
    }
}

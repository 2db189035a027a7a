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

    private fun recibir(accion: String, extras: Intent.() -> Unit) = ctx.sendBroadcast(
        Intent("com.talvevex.vigia.mensajes.$accion").setPackage(ctx.packageName).apply(extras),
        "com.talvevex.vigia.permission.COMPARTIR",
    )

    private fun cifrado(de: String, texto: String, mid: String? = null, extras: Intent.() -> Unit = {}) =
        recibir("CIFRADO_RECIBIDO") { putExtra("numero", de).putExtra("texto", texto).putExtra("mid", mid).apply(extras) }

    private fun control(de: String, k: String, datos: JSONObject) =
        recibir("CONTROL_RECIBIDO") { putExtra("numero", de).putExtra("k", k).putExtra("datos", datos.toString()) }

    private fun sms() = SmsPrueba.filas(ctx, "content://sms")

    @Test
    fun unTextoCifradoSeGuardaMarcadoYSeAvisa() {
        cifrado("+34600111222", "Nos vemos a las ocho", "mid-1")
        SmsPrueba.esperar("el aviso") { avisos.allNotifications.isNotEmpty() }
        val fila = sms().single()
        assertEquals(listOf("+34600111222", "Nos vemos a las ocho", "1"), listOf(fila["address"], fila["body"], fila["type"]))
        val m = Sms.mensajes(ctx, fila["thread_id"]!!.toLong()).single()
        assertTrue(m.cifrado)
        assertEquals("mid-1", Extras.mid(ctx, m.clave))
        assertEquals("🔒 Nos vemos a las ocho", avisos.allNotifications.single().extras.getString("android.text"))
        // Lo que se mandó desde el PC se guarda como propio.
        cifrado("+34600111222", "Esto lo escribí en el PC") { putExtra("saliente", true) }
        SmsPrueba.esperar("el enviado desde el PC") { sms().size == 2 }
        assertEquals("2", sms()[1]["type"])
    }

    @Test
    fun losAcusesElEscribiendoYElBorradoRemotoLlegan() {
        val mio = SmsPrueba.insertarSms(ctx, "+34600111222", "¿Has llegado?", 2, 5000).lastPathSegment
        Extras.recordar(ctx, "s$mio", "mid-mio", "+34600111222", true)
        control("+34600111222", "acuse", JSONObject().put("e", Extras.LEIDO).put("m", JSONArray().put("mid-mio")))
        SmsPrueba.esperar("leído") { Extras.estado(ctx, "s$mio") == Extras.LEIDO }

        control("+34600111222", "escribiendo", JSONObject())
        SmsPrueba.esperar("escribiendo") { Extras.escribiendo("+34600111222") }

        cifrado("+34600111222", "Borra esto", "mid-suyo")
        SmsPrueba.esperar("recibido") { avisos.allNotifications.isNotEmpty() }
        // Otro número no puede borrarlo; el suyo sí, y solo lo que mandó él.
        control("+34699000000", "borrar", JSONObject().put("m", JSONArray().put("mid-suyo")))
        control("+34600111222", "borrar", JSONObject().put("m", JSONArray().put("mid-suyo").put("mid-mio")))
        SmsPrueba.esperar("borrado") { sms().size == 1 }
        assertEquals("¿Has llegado?", sms().single()["body"])
    }

    @Test
    fun unMensajeDeGrupoCreaElGrupoYSeGuarda() {
        val g = JSONObject().put("id", "0123456789abcdef").put("n", "Familia")
            .put("m", JSONArray(listOf("+34600111222", "+34611222333", "+34622333444")))
        cifrado("+34600111222", "Cena el sábado") { putExtra("grupo", g.toString()).putExtra("yo", "+34622333444") }
        SmsPrueba.esperar("el aviso") { avisos.allNotifications.isNotEmpty() }
        val aviso = avisos.allNotifications.single().extras
        assertEquals("👥 Familia" to "🔒 +34600111222: Cena el sábado", aviso.getString("android.title") to aviso.getString("android.text"))
        val grupo = Grupos.porId(ctx, "0123456789abcdef")!!
        assertEquals(listOf("+34600111222", "+34611222333"), grupo.miembros)
        val conversacion = Sms.conversaciones(ctx).single()
        assertEquals("grupo:0123456789abcdef" to grupo.hilo, conversacion.direccion to conversacion.hilo)
        assertEquals("Cena el sábado", Sms.mensajes(ctx, grupo.hilo).single().texto)
        // Quien no es del grupo no lo cambia.
        assertNull(Grupos.recibido(ctx, "+34699000000", g.put("n", "Otro"), "", "Ahora el grupo es mío", emptyList(), 0L))
        assertEquals("Familia", Grupos.porId(ctx, "0123456789abcdef")!!.nombre)
        assertNull(Grupos.porDireccion(ctx, "+34699000000"))
    }
}

package com.talvevex.vigia.mensajes

import android.app.Application
import android.app.job.JobParameters
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.cuentaDePrueba
import com.talvevex.vigia.telefono.video.Equipo
import com.talvevex.vigia.telefono.video.MensajeriaProvider
import com.talvevex.vigia.telefono.video.Senal
import com.talvevex.vigia.telefono.video.buzon
import com.talvevex.vigia.telefono.video.quienSoy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Lo que Mensajes hace con Vigía Teléfono (su proveedor de mensajería) y el servidor de pruebas: mandar por Vía
 * Vigía a quien la tiene, escribir a un grupo y la copia en la nube. Cada prueba usa sus números: el servidor es
 * el mismo para toda la tanda.
 */
@RunWith(AndroidJUnit4::class)
class CifradoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /** Lo que va y vuelve por el servidor de pruebas puede tardar más en una máquina cargada. */
    private val RED = 60

    @Before
    fun preparar() {
        SmsPrueba.registrar()
        SmsPrueba.permisos(ctx)
        SmsPrueba.predeterminada(ctx)
        ServidorPrueba.arrancar()
        Robolectric.setupContentProvider(MensajeriaProvider::class.java, ViaVigia.mensajeriaUri(ctx).authority)
    }

    /** Lo que el hilo principal tenga pendiente (Compose aplicando Extras.cambios) corre antes de acabar. */
    @After
    fun soltar() {
        Senal.soltar()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** El número de este móvil en Vigía Teléfono, publicado en el directorio. */

    @Test
    fun unTextoYUnArchivoVanCifradosYElOtroLosRecibe() {
        val bea = Equipo(ctx, "bea")
        quienSoy(ctx, "Ana", "699500001")
        quienSoy(bea, "Bea", "699500002")
        Senal.mantener(bea)
        // Los dos móviles comparten aquí una misma Mensajes: sin acuses, que volverían a este mismo almacén.
        Extras.ponerConfirmaciones(ctx, false)
        assertTrue(ViaVigia.enviar(ctx, "699500002", "Hola, Bea"))
        val foto = File(ctx.cacheDir, "foto.jpg").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) }
        val adjunto = Preparado("image/jpeg", "foto.jpg", ByteArray(0), Uri.fromFile(foto), foto.length())
        assertTrue(ViaVigia.enviarArchivos(ctx, "699500002", "La foto", listOf(adjunto)))
        val enviados = Sms.mensajes(ctx, Sms.hiloDe(ctx, "699500002"))
        assertEquals(setOf("Hola, Bea", "La foto"), enviados.map { it.texto }.toSet())
        assertTrue(enviados.all { it.esMio && it.cifrado && it.tipo == 2 })
        // El Teléfono de Bea los abre y se los da a Mensajes (aquí la misma app): llegan de Ana, descifrados.
        val deAna = { Sms.mensajes(ctx, Sms.hiloDe(ctx, "699500001")) }
        SmsPrueba.esperar("recibidos", RED) { deAna().size == 2 && deAna().all { it.cifrado } }
        val (mms, sms) = deAna().partition { it.esMms }
        assertEquals("Hola, Bea" to "La foto", sms.single().texto to mms.single().texto)
        assertArrayEquals(foto.readBytes(), Mms.leerParte(ctx, mms.single().adjuntos.single().id))
        // Borrado para los dos: el mío se va aquí y el Teléfono de Bea hace borrar su copia.
        assertTrue(Extras.borrarParaLosDos(ctx, "699500002", enviados.single { !it.esMms }.clave))
        SmsPrueba.esperar("borrado en los dos", RED) { deAna().none { !it.esMms } }
        assertEquals(listOf(true), Sms.mensajes(ctx, Sms.hiloDe(ctx, "699500002")).map { it.esMms })
    }

    @Test
    fun aUnGrupoLeLlegaACadaUnoYQuedaUnaCopia() {
        val otros = listOf("bea" to "699500012", "carlos" to "699500013").map { (n, numero) -> Equipo(ctx, n).also { quienSoy(it, n, numero) } }
        quienSoy(ctx, "Ana", "699500011")
        val g = Grupos.crear(ctx, "Pádel", listOf("699500012", "699500013"))
        assertTrue(Grupos.enviar(ctx, g, "¿Jugamos el jueves?", emptyList()))
        for (otro in otros) {
            val m = buzon(otro).single { it.has("g") }
            assertEquals("¿Jugamos el jueves?" to g.id, m.getString("t") to m.getJSONObject("g").getString("id"))
        }
        val copia = Sms.mensajes(ctx, g.hilo).single()
        assertTrue(copia.esMio && copia.cifrado && copia.texto == "¿Jugamos el jueves?")

        // Dos fotos con el mismo nombre: la copia que queda y la que le llega a Bea guardan cada una la suya.
        val fotos = listOf(1, 2).map { n -> File(ctx.cacheDir, "f$n").apply { writeBytes(ByteArray(300) { (it * n).toByte() }) } }
        assertTrue(Grupos.enviar(ctx, g, "Las dos", fotos.map { Preparado("image/jpeg", "foto.jpg", ByteArray(0), Uri.fromFile(it), it.length()) }))
        val m = buzon(otros[0]).single { it.getString("t").startsWith(ArchivosVigia.MARCA) }
        val (texto, archivos) = ArchivosVigia.decodificar(m.getString("t"))!!
        assertTrue(Grupos.recibido(ctx, "699500012", m.getJSONObject("g"), "699500011", texto, archivos, 1000L) != null)
        for (mio in listOf(true, false)) {
            val guardadas = Sms.mensajes(ctx, g.hilo).single { it.texto == "Las dos" && it.esMio == mio }.adjuntos
            assertEquals(2, guardadas.size)
            fotos.zip(guardadas).forEach { (foto, guardada) -> assertArrayEquals(foto.readBytes(), Mms.leerParte(ctx, guardada.id)) }
        }
    }

    @Test
    fun laCopiaDiariaSeSubeCifradaYSeRecupera() {
        CuentaPluma.vincular(ctx, cuentaDePrueba().getString("qr"), null)
        val luis = "+34600999888"
        val hilo = Sms.hiloDe(ctx, luis)
        SmsPrueba.insertarSms(ctx, luis, "Guárdame esto", 1, 60_000)
        val foto = ByteArray(3000) { (it * 3).toByte() }
        Mms.guardar(
            ctx, 1, hilo, luis, listOf(ParteMms("image/jpeg", "foto.jpg", foto), ParteMms("text/plain", "text.txt", "Mira".toByteArray(), 106)),
            "T1", null, System.currentTimeMillis() - 30_000, true,
        )
        // La copia automática: su trabajo de cada día la hace.
        CopiaSeguridad.ponerAutomatica(ctx, true)
        val trabajo = Robolectric.buildService(TrabajoCopia::class.java).create().get()
        assertTrue(trabajo.onStartJob(JobParameters(null, null, 7402, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)))
        SmsPrueba.esperar("la copia", RED) { shadowOf(trabajo).isJobFinished }
        assertTrue(CopiaSeguridad.ultima(ctx)!!, CopiaSeguridad.ultima(ctx)!!.startsWith("Copia hecha: 1 SMS y 1 MMS"))
        // Se pierde todo en el móvil: la copia lo devuelve, adjunto incluido, y no duplica lo que ya está.
        Sms.borrarConversacion(ctx, hilo)
        assertEquals("Recuperados 2 mensajes.", CopiaSeguridad.recuperar(ctx))
        assertEquals("Ya tenías todos los mensajes de la copia.", CopiaSeguridad.recuperar(ctx))
        val (mms, sms) = Sms.mensajes(ctx, Sms.hiloDe(ctx, luis)).partition { it.esMms }
        assertEquals("Guárdame esto" to "Mira", sms.single().texto to mms.single().texto)
        assertArrayEquals(foto, Mms.leerParte(ctx, mms.single().adjuntos.single().id))
    }
}

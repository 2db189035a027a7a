/*
 * Checks three rules the calendar relies on: how Mezcla.mezclar joins local and remote events, how
 * an ANADIR broadcast updates stored events, and how enDia decides whether an event falls on a
 * given day. The merge and day checks use plain millisecond values built from dia. The broadcast
 * check writes the store directly with Almacen.escribir and idles the main looper so the receiver
 * runs. Another test confirms that a damaged calendario.json is neither read as data nor
 * overwritten.
 */
package com.talvevex.vigia.calendario

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.nube.Evento
import java.io.File
import java.io.IOException
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Las reglas en que se apoyan los trabajos del calendario: la mezcla, lo recibido y los días de un evento. */
@RunWith(AndroidJUnit4::class)
class ReglasTest {

    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds (24 × 3,600,000).
     */
    private val dia = 86_400_000L

    @Test
    fun laMezclaQuedaConLoUltimoYOlvidaLasLapidasViejas() {
        // ahora is day 100, so c's tombstone is 31 days old and d's only one day old.
        val ahora = 100 * dia
        val local = listOf(
            Evento(uid = "a", titulo = "local", inicio = 30, actualizado = 50),
            Evento(uid = "b", titulo = "empate local", inicio = 20, actualizado = 50),
            Evento(uid = "c", inicio = 10, borrado = true, actualizado = ahora - 31 * dia),
            Evento(uid = "d", inicio = 5, borrado = true, actualizado = ahora - dia),
        )
        val remoto = listOf(
            Evento(uid = "a", titulo = "remoto", inicio = 30, actualizado = 60),
            Evento(uid = "b", titulo = "empate remoto", inicio = 20, actualizado = 50),
        )
        val m = Mezcla.mezclar(local, remoto, ahora)
        // The 31-day-old tombstone c is dropped while the one-day-old d is kept, and the result is
        // ordered by inicio (5, 20, 30).
        assertEquals(listOf("d", "b", "a"), m.map { it.uid })
        // When actualizado ties (b, both 50), the local version stays, and a newer remote version
        // (a, 60 over 50) wins; d keeps its empty default title.
        assertEquals(listOf("", "empate local", "remoto"), m.map { it.titulo })
    }

    @Test
    fun loRecibidoNoResucitaUnaCanceladaYConservaElAvisoElegido() {
        val t = System.currentTimeMillis()
        Almacen.escribir(ctx, listOf(
            Evento(uid = "x", titulo = "Cancelada", borrado = true, actualizado = t),
            Evento(uid = "y", titulo = "Cena", aviso = 60, actualizado = t),
        ))
        fun anadir(e: Evento) = ctx.sendBroadcast(Intent("com.talvevex.vigia.calendario.ANADIR")
            .setPackage(ctx.packageName).putExtra("evento", e.json().toString()))
        // An older copy of a cancelled event must not bring it back.
        anadir(Evento(uid = "x", titulo = "Vieja", actualizado = t - 1000))
        // A newer copy replaces the title, but the alert already stored, 60, is kept over the
        // incoming 15.
        anadir(Evento(uid = "y", titulo = "Cena a las diez", aviso = 15, actualizado = t + 1000))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Almacen.todos(ctx).single { it.uid == "x" }.borrado)
        val y = Almacen.todos(ctx).single { it.uid == "y" }
        assertEquals("Cena a las diez" to 60, y.titulo to y.aviso)
    }

    @Test
    fun unCalendarioQueNoSeLeeNoSeBorraAlGuardar() {
        Almacen.escribir(ctx, listOf(Evento(uid = "a", titulo = "Dentista", actualizado = 1)))
        val archivo = File(ctx.filesDir, "calendario.json")
        val entero = archivo.readText()
        // La app vuelve a arrancar y el archivo está, pero cortado.
        archivo.writeText(entero.dropLast(3))
        // Clearing the private memoria field by reflection forces the next read to go to disk, as
        // on a fresh start.
        Almacen::class.java.getDeclaredField("memoria").apply { isAccessible = true }.set(Almacen, null)
        assertTrue(Almacen.visibles(ctx).isEmpty())
        // Saving throws instead of writing a new file holding only event b, and the damaged file
        // is left as it was.
        assertThrows(IOException::class.java) { Almacen.guardar(ctx, Evento(uid = "b", titulo = "Cena")) }
        assertEquals(entero.dropLast(3), archivo.readText())
        // Cuando vuelve a leerse, ahí sigue todo.
        archivo.writeText(entero)
        assertEquals(listOf("Dentista"), Almacen.visibles(ctx).map { it.titulo })
    }

    @Test
    fun unEventoDeTodoElDiaOcupaSusDiasYNoElSiguiente() {
        // Calendar months start at 0, so this is Monday 4 January 2027 at local midnight.
        val lunes = Calendar.getInstance().apply { clear(); set(2027, 0, 4) }.timeInMillis
        // Como lo deja el editor: del lunes al martes, con el fin en el último instante del martes.
        val e = Evento(todoElDia = true, inicio = lunes, fin = lunes + 2 * dia - 1)
        // Checked at 01:00 on Monday, Tuesday and Wednesday: the end at Tuesday's last millisecond
        // keeps Wednesday out.
        assertEquals(listOf(true, true, false), (0..2).map { enDia(e, lunes + it * dia + 3_600_000) })
        // A timed event from 23:00 Monday to 01:00 Tuesday counts on Tuesday but not on Wednesday.
        val cita = Evento(inicio = lunes + 23 * 3_600_000L, fin = lunes + 25 * 3_600_000L)
        assertTrue(enDia(cita, lunes + dia))
        assertFalse(enDia(cita, lunes + 2 * dia))
    }
}

/*
 * Checks that Historial.lista returns the newer entry first, here the one with time 2000 added
 * after the one with 1000, and that borrarTodo leaves the list empty.
 */
package com.talvevex.vigia.comun

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistorialTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun elMasNuevoPrimeroYBorrarTodo() {
        val viejo = Suceso(1, 1000, "sms", "600112233", "sospechoso", "Cuidado", "Mete prisa", "Urgente")
        val nuevo = Suceso(2, 2000, "llamada", "806123456", "bloqueado", "Llamada cortada", "Tarificación adicional")
        Historial.anadir(ctx, viejo)
        Historial.anadir(ctx, nuevo)
        assertEquals(listOf(nuevo, viejo), Historial.lista(ctx))

        Historial.borrarTodo(ctx)
        assertEquals(emptyList<Suceso>(), Historial.lista(ctx))
    }
}

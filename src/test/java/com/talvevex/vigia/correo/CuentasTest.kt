/*
 * Checks that guardarCuenta tests the login against GreenMail before it saves anything. With a
 * wrong password it returns a failure whose user-facing message blames the user or password, and
 * no account is stored. With the right password it stores the account, and the password is still
 * there after Cuentas is initialised again.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class CuentasTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun antes() {
        ServidorPrueba.arrancar()
        Cuentas.iniciar(ctx)
    }

    @Test
    fun comprobarYGuardarPruebaElServidorYGuardaSoloLaBuena() {
        CorreoPrueba.usuario("ana@correo-uno.example", "secreta")
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // guardarCuenta is a suspend function that returns a Result, so runBlocking waits for the
        // server check.
        val mal = runBlocking { guardarCuenta(act, CorreoPrueba.cuenta("ana@correo-uno.example", "otra"), true) }
        // mensajeError turns the exception into user-facing text, which must mention the user or
        // the password.
        assertTrue(mensajeError(mal.exceptionOrNull()!!), mensajeError(mal.exceptionOrNull()!!).contains("usuario o la contraseña"))
        assertTrue(Cuentas.todas(ctx).isEmpty())
        val bien = runBlocking { guardarCuenta(act, CorreoPrueba.cuenta("ana@correo-uno.example", "secreta"), true) }
        assertTrue(bien.isSuccess)
        assertEquals(listOf("ana@correo-uno.example"), Cuentas.todas(ctx).map { it.correo })
        // Calling iniciar again and still reading "secreta" checks that the password survives
        // reinitialisation.
        Cuentas.iniciar(ctx)
        assertEquals("secreta", Cuentas.todas(ctx).single().contrasena)
    }
}

/*
 * Checks Bloqueados against the system's blocked-number list, which Robolectric serves through the
 * NumerosBloqueados provider registered under BlockedNumberContract.AUTHORITY before each test. A
 * number blocked with spaces and a +34 prefix also matches its bare form and its 0034 form. Text
 * senders without digits are blocked as they are.
 */
package com.talvevex.vigia.comun

import android.content.Context
import android.provider.BlockedNumberContract
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import proveedores.NumerosBloqueados

@RunWith(AndroidJUnit4::class)
class BloqueadosTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun proveedor() {
        Robolectric.setupContentProvider(NumerosBloqueados::class.java, BlockedNumberContract.AUTHORITY)
    }

    @Test
    fun bloquearPasaAlSistemaYDesbloquearLoQuita() {
        Bloqueados.bloquear(ctx, "+34 600 11 22 33")
        assertTrue(Bloqueados.estaBloqueado(ctx, "600112233"))
        assertTrue(Bloqueados.estaBloqueado(ctx, "0034600112233"))
        assertFalse(Bloqueados.estaBloqueado(ctx, "600112234"))
        // The block also reaches the system list through BlockedNumberContract.
        assertTrue(BlockedNumberContract.isBlocked(ctx, "600112233"))

        Bloqueados.desbloquear(ctx, "600 11 22 33")
        assertEquals(emptySet<String>(), Bloqueados.todos(ctx))
        assertFalse(BlockedNumberContract.isBlocked(ctx, "600112233"))
    }

    @Test
    fun unRemitenteSinCifrasTambienSeBloquea() {
        Bloqueados.bloquear(ctx, "BANCO")
        assertTrue(Bloqueados.estaBloqueado(ctx, "BANCO"))
        assertFalse(Bloqueados.estaBloqueado(ctx, "OTRO"))
        // A null sender is never reported as blocked.
        assertFalse(Bloqueados.estaBloqueado(ctx, null))
    }
}

package com.talvevex.vigia

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dns.ServidorDns
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramPacket
import java.nio.ByteBuffer

/** El escudo web (trabajo 8): el filtro DNS por el túnel, el DNS de la red detrás, parar y restaurar. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SombraConstructorVpn::class, SombraVpn::class, SombraOs::class])
class EscudoWebTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val dnsTunel = byteArrayOf(10, 111, 222.toByte(), 2)
    private val telefono = byteArrayOf(10, 111, 222.toByte(), 1)
    private lateinit var dnsDeLaRed: ServidorDns

    @Before
    fun redConDns() {
        // El usuario ya dio a Vigía el permiso de VPN («Mostrar el escudo»).
        ShadowVpnService.setPrepareResult(null)
        // El DNS de la red activa es el de pruebas, en esta máquina.
        dnsDeLaRed = ServidorDns()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { setDnsServers(listOf(dnsDeLaRed.direccion)) })
    }

    private val servicios = mutableListOf<ServiceController<out android.app.Service>>()

    /** Los servicios se paran: los túneles que siguen abiertos se cierran, y su hilo termina. */
    @After
    fun cerrar() {
        servicios.forEach { it.destroy() }
        dnsDeLaRed.close()
    }

    /** Android arranca la protección (como al abrir la app o tras reiniciar). */
    private fun proteccion() {
        servicios += Robolectric.buildService(ProtectionService::class.java).create().startCommand(0, 1)
    }

    /** Android arranca el servicio que se le pidió con [intent]. */
    private fun arranca(intent: Intent, c: ServiceController<WebShieldVpnService>? = null): ServiceController<WebShieldVpnService> {
        assertEquals(WebShieldVpnService::class.java.name, intent.component!!.className)
        return (c ?: Robolectric.buildService(WebShieldVpnService::class.java).create().also { servicios += it })
            .withIntent(intent).startCommand(0, 1)
    }

    /** Una app del teléfono pregunta por [nombre] al DNS del túnel; devuelve el DNS de la respuesta. */
    private fun pregunta(nombre: String, id: Int): ByteArray {
        val tel = SombraConstructorVpn.telefono!!
        tel.write(ByteBuffer.wrap(paqueteIp(consultaDns(nombre, id), telefono, dnsTunel)))
        val buf = ByteArray(1500)
        val p = DatagramPacket(buf, buf.size)
        tel.socket().apply { soTimeout = 10_000 }.receive(p)
        assertArrayEquals(dnsTunel, buf.copyOfRange(12, 16))
        return buf.copyOfRange(28, p.length)
    }

    private fun codigo(dns: ByteArray) = dns[3].toInt() and 0x0F
    private fun respuestas(dns: ByteArray) = (dns[6].toInt() and 0xFF) shl 8 or (dns[7].toInt() and 0xFF)

    @Test
    fun bloqueaLoListadoYPasaLoDemasAlDnsDeLaRed() {
        WebShieldVpnService.start(ctx)
        arranca(shadowOf(ctx).nextStartedService)
        assertTrue(WebShieldVpnService.running && Prefs.webShield(ctx))

        val bloqueada = pregunta("login.account-verify-login.com", 0x0101)
        assertEquals(3, codigo(bloqueada))
        assertEquals(0x0101, (bloqueada[0].toInt() and 0xFF) shl 8 or (bloqueada[1].toInt() and 0xFF))

        // Lo demás lo contesta el DNS de la red: servicio.example está en stubs/hosts.
        val buena = pregunta("servicio.example", 0x0202)
        assertEquals(0, codigo(buena))
        assertEquals(1, respuestas(buena))
        assertArrayEquals(java.net.InetAddress.getByName("servicio.example").address, buena.copyOfRange(buena.size - 4, buena.size))
        // El túnel lee las consultas en orden: al leer la segunda ya había avisado de la primera.
        val d = Detections.all(ctx).single()
        assertEquals("web" to "login.account-verify-login.com", d.kind to d.title)
        val aviso = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
            .getNotification(5000 + ("login.account-verify-login.com".hashCode() and 0xffff))
        assertEquals("Web peligrosa bloqueada", aviso.extras.getString("android.title"))

        // Un dominio que el usuario permite (o su padre) ya no se bloquea ni avisa.
        Prefs.allowDomain(ctx, "Account-Verify-Login.com")
        assertEquals(3, codigo(pregunta("otra.account-verify-login.com", 0x0303)))
        assertEquals(3, codigo(pregunta("no-existe.example", 0x0404)))
        assertEquals(1, Detections.all(ctx).size)
    }

    @Test
    fun pararYRestaurar() {
        WebShieldVpnService.start(ctx)
        var servicio = arranca(shadowOf(ctx).nextStartedService)
        // Android lo mata: la preferencia sigue puesta y la protección la restaura.
        servicio.destroy()
        assertFalse(WebShieldVpnService.running)
        proteccion()
        servicio = arranca(shadowOf(ctx).nextStartedService)
        assertTrue(WebShieldVpnService.running)
        assertEquals(3, codigo(pregunta("no-existe.example", 0x0505)))

        WebShieldVpnService.stop(ctx)
        val parar = shadowOf(ctx).nextStartedService
        assertEquals(WebShieldVpnService.ACTION_STOP, parar.action)
        arranca(parar, servicio)
        assertFalse(WebShieldVpnService.running || Prefs.webShield(ctx))
        // Parado a propósito, no se restaura.
        proteccion()
        assertEquals(null, shadowOf(ctx).nextStartedService)
    }
}

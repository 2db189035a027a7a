/*
 * Robolectric tests for the link-reputation rules, for reading and answering DNS packets taken
 * from the tunnel, and for the detection history. Two helpers build the input byte by byte.
 * consultaDns writes a DNS query. paqueteIp wraps that query in a 20-byte IPv4 header and an
 * 8-byte UDP header, so every DnsPackets.parse call is given a length of 28 plus the query size.
 * The history test writes through Detections with the application context and then reads the same
 * store back.
 */
package com.talvevex.vigia

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream

/** Una consulta DNS de tipo A para [nombre], con el identificador [id] y el bit RD. */
internal fun consultaDns(nombre: String, id: Int = 0x1234): ByteArray = ByteArrayOutputStream().apply {
    // The 12-byte DNS header: the id as two big-endian bytes (0x1234 gives 0x12, 0x34), flags
    // 0x0100 with only recursion-desired set, one question, and zero answer, authority and
    // additional records.
    write(byteArrayOf((id ushr 8).toByte(), id.toByte(), 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    // Each dot-separated label is written as a length byte followed by its bytes, so
    // "malo.example" becomes 4 m a l o 7 e x a m p l e.
    for (etiqueta in nombre.split('.')) { write(etiqueta.length); write(etiqueta.toByteArray()) }
    // A zero byte ends the name, then type 1 (A) and class 1 (IN) as two big-endian bytes each.
    // "malo.example" therefore gives 12 + 5 + 8 + 5 = 30 bytes.
    write(byteArrayOf(0, 0, 1, 0, 1))
}.toByteArray()

/** [dns] dentro de IPv4 + UDP, de [origen]:[puertoOrigen] a [destino]:[puertoDestino]. */
internal fun paqueteIp(dns: ByteArray, origen: ByteArray, destino: ByteArray, puertoOrigen: Int = 40000,
                       puertoDestino: Int = 53, protocolo: Int = 17, banderas: Int = 0x4000): ByteArray {
    // Bytes left untouched stay zero, including both checksums and the identification field.
    val p = ByteArray(28 + dns.size)
    // 0x45 means IPv4 with a five-word (20-byte) header. Bytes 2–3 hold the big-endian total
    // length, for example 28 + 30 = 58 for the "malo.example" query.
    p[0] = 0x45; p[2] = (p.size ushr 8).toByte(); p[3] = p.size.toByte()
    // Bytes 6–7 carry the flags and fragment offset. The default 0x4000 sets only don't-fragment,
    // while 0x2000 (more fragments) is what the tests use to fake a fragment. TTL is 64, and the
    // protocol defaults to 17 (UDP).
    p[6] = (banderas ushr 8).toByte(); p[7] = banderas.toByte(); p[8] = 64; p[9] = protocolo.toByte()
    // The source address goes at offset 12 and the destination at offset 16, so both arrays are
    // expected to hold four bytes.
    origen.copyInto(p, 12); destino.copyInto(p, 16)
    p[20] = (puertoOrigen ushr 8).toByte(); p[21] = puertoOrigen.toByte()
    p[22] = (puertoDestino ushr 8).toByte(); p[23] = puertoDestino.toByte()
    // The UDP length counts the 8-byte UDP header plus the payload, for example 8 + 30 = 38.
    p[24] = ((8 + dns.size) ushr 8).toByte(); p[25] = (8 + dns.size).toByte()
    dns.copyInto(p, 28)
    return p
}

/** Reglas en las que descansan los trabajos: reputación de enlaces, paquetes DNS del escudo e historial. */
@RunWith(AndroidJUnit4::class)
class ReglasTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun losEnlacesSeEncuentranEnElTexto() {
        assertEquals(listOf("https://bit.ly/abc", "www.tienda.es/oferta", "correos-aviso.xyz/pago"),
            Reputation.findUrls("Mira https://bit.ly/abc, o (www.tienda.es/oferta). Paga en correos-aviso.xyz/pago."))
        // Neither an e-mail address nor a phone number counts as a link.
        assertEquals(emptyList<String>(), Reputation.findUrls("Escribe a ana@correo.es o llama al 600 11 22 33"))
        assertEquals("example.com", Reputation.host("HTTPS://user@WWW.Example.com.:8080/x?y#z"))
    }

    @Test
    fun cadaReglaDeReputacion() {
        val casos = mapOf(
            "http://a.b.account-verify-login.com/x" to "Dominio marcado como malicioso",
            "https://login.microsoftonline.com/verify-account" to "",
            "https://bit.ly/abc" to "Enlace acortado (destino oculto)",
            "http://mi-banco-seguro-online.com" to "Dominio con muchos guiones (típico de phishing)",
            "http://verify.cuenta.top" to "Dominio que imita un acceso o aviso de seguridad",
            "http://verify.example.com" to "",
            "http://premio.club" to "Dominio que imita un acceso o aviso de seguridad",
        )
        // The URL serves as the assertion message, so a failure names its case. checkUrl must
        // return (true, reason) when a rule matches and (false, "") otherwise. The cases show that
        // the same word "verify" is flagged under cuenta.top but not under example.com, and that a
        // keyword appearing only in the path is not flagged.
        for ((url, motivo) in casos) assertEquals(url, (motivo.isNotEmpty()) to motivo, Reputation.checkUrl(url))
    }

    @Test
    fun lasConsultasDnsSeLeenSoloSiVanAlDnsDelTunel() {
        // The addresses of the tunnel's DNS server and of the phone. Only packets sent to dnsTunel
        // may be parsed.
        val dnsTunel = byteArrayOf(10, 111, 222.toByte(), 2)
        val telefono = byteArrayOf(10, 111, 222.toByte(), 1)
        // The name is in mixed case so the test can check that parse lowercases it.
        val dns = consultaDns("Ads.Bad.Example")
        val q = DnsPackets.parse(paqueteIp(dns, telefono, dnsTunel), 28 + dns.size, dnsTunel)!!
        assertEquals("ads.bad.example", q.name)
        assertEquals(40000, q.srcPort)
        // q.dns must hold the DNS payload alone, byte for byte, without the IPv4 and UDP headers.
        assertArrayEquals(dns, q.dns)
        // Each null case changes exactly one thing: the destination address, the protocol (6 is
        // TCP), the more-fragments flag, or the destination port.
        assertNull(DnsPackets.parse(paqueteIp(dns, telefono, byteArrayOf(8, 8, 8, 8)), 28 + dns.size, dnsTunel))
        assertNull(DnsPackets.parse(paqueteIp(dns, telefono, dnsTunel, protocolo = 6), 28 + dns.size, dnsTunel))
        assertNull(DnsPackets.parse(paqueteIp(dns, telefono, dnsTunel, banderas = 0x2000), 28 + dns.size, dnsTunel))
        assertNull(DnsPackets.parse(paqueteIp(dns, telefono, dnsTunel, puertoDestino = 5353), 28 + dns.size, dnsTunel))
        // Offset 12 is the first length byte of the question name. 0xC0 there makes it look like a
        // compression pointer, which parse must refuse.
        val comprimida = dns.copyOf().also { it[12] = 0xC0.toByte() }
        assertNull(DnsPackets.parse(paqueteIp(comprimida, telefono, dnsTunel), 28 + dns.size, dnsTunel))
    }

    @Test
    fun laRespuestaBloqueadaEsNxdomainYVuelveAlTelefono() {
        val dnsTunel = byteArrayOf(10, 111, 222.toByte(), 2)
        val telefono = byteArrayOf(10, 111, 222.toByte(), 1)
        // A distinctive id, so the test can see it copied into the answer.
        val dns = consultaDns("malo.example", id = 0xBEEF)
        val q = DnsPackets.parse(paqueteIp(dns, telefono, dnsTunel), 28 + dns.size, dnsTunel)!!
        val r = DnsPackets.blockedResponse(q.dns)
        // The answer keeps the query's size: the same header length plus the echoed question.
        assertEquals(dns.size, r.size)
        // Expected header: the same id 0xBEEF, flags 0x8183 (response, recursion desired and
        // available, rcode 3 NXDOMAIN), one question and no records.
        assertArrayEquals(byteArrayOf(0xBE.toByte(), 0xEF.toByte(), 0x81.toByte(), 0x83.toByte(), 0, 1, 0, 0, 0, 0, 0, 0),
            r.copyOf(12))
        val p = DnsPackets.wrapResponse(q, r)
        // wrapResponse swaps the addresses and ports, so the answer goes from the tunnel's DNS
        // server, port 53, back to the phone's source port 40000.
        assertArrayEquals(dnsTunel, p.copyOfRange(12, 16))
        assertArrayEquals(telefono, p.copyOfRange(16, 20))
        assertEquals(53, (p[20].toInt() and 0xFF) shl 8 or (p[21].toInt() and 0xFF))
        assertEquals(40000, (p[22].toInt() and 0xFF) shl 8 or (p[23].toInt() and 0xFF))
        // La suma de la cabecera IPv4 con su checksum da 0xFFFF.
        var suma = 0
        // Adds the ten big-endian 16-bit words of the header, checksum included. Folding the
        // carries back in must give 0xFFFF if the stored checksum is right.
        for (i in 0 until 20 step 2) suma += (p[i].toInt() and 0xFF) shl 8 or (p[i + 1].toInt() and 0xFF)
        while (suma ushr 16 != 0) suma = (suma and 0xFFFF) + (suma ushr 16)
        assertEquals(0xFFFF, suma)
    }

    @Test
    fun elHistorialGuardaLosCienMasNuevosPrimero() {
        // 101 items titled n0 to n100. The cap is 100, so the oldest, n0, has to be dropped.
        repeat(101) { Detections.add(ctx, "sms", "n$it", "") }
        val todo = Detections.all(ctx)
        assertEquals(100, todo.size)
        // The newest item comes first and the oldest one kept comes last.
        assertEquals("n100", todo.first().title)
        assertEquals("n1", todo.last().title)
        assertEquals(100, Detections.countBy(ctx, "sms"))
    }
}

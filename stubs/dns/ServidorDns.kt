/*
 * DNS de pruebas: stand-in for the DNS server of the network the phone is on, to which Vigía's web shield
 * (WebShieldVpnService) forwards the queries it does not block. A small UDP server on port 53 of an address of
 * this machine that is not a loopback one (the shield leaves loopback servers out). It answers type-A questions
 * with the IPv4 addresses this machine's resolver gives for the name (the names of stubs/hosts, through
 * -Djdk.net.hosts.file), an empty answer for other types, and NXDOMAIN for names it does not know.
 */
package dns

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import kotlin.concurrent.thread

class ServidorDns(direccion: InetAddress = direccionLocal()) : Closeable {
    private val socket = abrir(InetSocketAddress(direccion, 53))
    val direccion: InetAddress = direccion

    init {
        thread(isDaemon = true, name = "dns-pruebas") {
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: IOException) { break }
                val r = responder(buf.copyOf(p.length)) ?: continue
                try { socket.send(DatagramPacket(r, r.size, p.socketAddress)) } catch (_: IOException) { break }
            }
        }
    }

    /** La respuesta a la consulta [q]: su cabecera y su pregunta, y las direcciones del nombre si es de tipo A. */
    private fun responder(q: ByteArray): ByteArray? {
        if (q.size < 12) return null
        val nombre = StringBuilder()
        var i = 12
        while (i < q.size && q[i].toInt() != 0) {
            val l = q[i].toInt() and 0xFF
            if (l > 63 || i + 1 + l > q.size) return null
            if (nombre.isNotEmpty()) nombre.append('.')
            nombre.append(String(q, i + 1, l, Charsets.US_ASCII))
            i += l + 1
        }
        val fin = i + 5
        if (fin > q.size) return null
        val tipo = (q[i + 1].toInt() and 0xFF) shl 8 or (q[i + 2].toInt() and 0xFF)
        val ips = try {
            InetAddress.getAllByName(nombre.toString()).filterIsInstance<Inet4Address>()
        } catch (_: UnknownHostException) { null }
        val respuestas = if (tipo == 1) ips.orEmpty() else emptyList()
        return ByteArrayOutputStream().apply {
            write(q, 0, 2)
            write(0x80 or (q[2].toInt() and 0x01))            // respuesta, con el RD de la pregunta
            write(if (ips == null) 0x83 else 0x80)            // RA; NXDOMAIN si no existe
            write(byteArrayOf(0, 1, 0, respuestas.size.toByte(), 0, 0, 0, 0))
            write(q, 12, fin - 12)
            for (ip in respuestas) {
                // El nombre apunta a la pregunta (0xC00C); tipo A, clase IN, 60 s, 4 bytes.
                write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
                write(ip.address)
            }
        }.toByteArray()
    }

    /** El puerto es uno por máquina: si otra prueba (de otra copia del proyecto) lo tiene, se espera a que lo suelte. */
    private fun abrir(a: InetSocketAddress): DatagramSocket {
        val hasta = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                return DatagramSocket(a)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > hasta) throw e
                Thread.sleep(200)
            }
        }
    }

    override fun close() = socket.close()

    companion object {
        /** La primera dirección IPv4 de esta máquina que no es de bucle; sin ninguna, cualquiera (0.0.0.0). */
        fun direccionLocal(): InetAddress = NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address } ?: InetAddress.getByName("0.0.0.0")
    }
}

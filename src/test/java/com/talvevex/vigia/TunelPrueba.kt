package com.talvevex.vigia

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentHashMap

/*
 * Stand-ins for the device's VPN tunnel, which Robolectric lacks (VpnService.Builder and the android.system.Os
 * calls the web shield makes on it), registered by the tests with @Config(shadows = ...). The tunnel is a pair
 * of UDP sockets connected on 127.0.0.1: as with a tun device, each read gives one whole packet.
 * [SombraConstructorVpn.telefono] is the other end, where the phone's apps send their DNS queries and get the
 * answers.
 */

/** El descriptor de un canal UDP (sun.nio.ch se abre a las pruebas en pom.xml). */
private fun descriptor(c: DatagramChannel): FileDescriptor =
    c.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(c) as FileDescriptor

/** Dos canales UDP conectados entre sí en 127.0.0.1. */
private fun par(): Pair<DatagramChannel, DatagramChannel> {
    val a = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val b = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    a.connect(b.localAddress)
    b.connect(a.localAddress)
    return a to b
}

/** El túnel que da establish(): su descriptor es el de un extremo del par. */
private class Tunel(val canal: DatagramChannel) :
    ParcelFileDescriptor(open(File.createTempFile("tunel", null), MODE_READ_WRITE)) {
    override fun getFileDescriptor(): FileDescriptor = descriptor(canal)
    override fun close() = canal.close()
}

@Implements(VpnService.Builder::class)
class SombraConstructorVpn {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (app, tel) = par()
        telefono = tel
        return Tunel(app)
    }

    companion object {
        /** El lado del teléfono del último túnel. */
        @Volatile
        var telefono: DatagramChannel? = null
    }
}

@Implements(VpnService::class)
class SombraVpn : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}

@Implements(Os::class)
class SombraOs {
    companion object {
        private val tuberias = ConcurrentHashMap<FileDescriptor, DatagramChannel>()
        private val lectores = ConcurrentHashMap<FileDescriptor, FileInputStream>()

        @JvmStatic
        @Implementation
        fun pipe(): Array<FileDescriptor> {
            val (r, w) = par()
            val fds = arrayOf(descriptor(r), descriptor(w))
            tuberias[fds[0]] = r
            tuberias[fds[1]] = w
            return fds
        }

        /** Listo para leer si hay un datagrama esperando (FIONREAD, por FileInputStream.available). */
        @JvmStatic
        @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            val hasta = if (timeoutMs < 0) Long.MAX_VALUE else System.currentTimeMillis() + timeoutMs
            while (true) {
                for (p in fds) {
                    val fd = p.fd
                    p.revents = try {
                        if (fd == null || !fd.valid()) OsConstants.POLLNVAL.toShort()
                        else if (lectores.getOrPut(fd) { FileInputStream(fd) }.available() > 0) OsConstants.POLLIN.toShort()
                        else 0
                    } catch (_: Exception) { OsConstants.POLLNVAL.toShort() }
                }
                val listos = fds.count { it.revents.toInt() != 0 }
                if (listos > 0 || System.currentTimeMillis() >= hasta) return listos
                Thread.sleep(2)
            }
        }

        @JvmStatic
        @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
            FileOutputStream(fd).write(bytes, byteOffset, byteCount)
            return byteCount
        }

        @JvmStatic
        @Implementation
        fun close(fd: FileDescriptor) {
            lectores.remove(fd)
            tuberias.remove(fd)?.close()
        }
    }
}

/*
 * Runs a local VPN whose only route is one internal DNS address, so apps' DNS queries arrive as
 * raw packets on the tunnel descriptor. onStartCommand puts the service in the foreground and
 * starts the tunnel once. startTunnel creates the descriptor, a wake pipe, a bounded forwarding
 * pool and the reader thread that runs loop. For each query, handle either answers a blocked name
 * directly or passes the query to the pool, which forwards it over a protected UDP socket and
 * writes the reply back into the tunnel. shutdown wakes the reader through the pipe and waits for
 * it, then releaseResources closes everything under closeLock.
 */
package com.talvevex.vigia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Filtro web por DNS con una VPN local.
 *
 * Crea un túnel VPN sin servidor (Vigía queda excluida del túnel) que solo enruta
 * la IP de un DNS propio: así puede ver y bloquear los dominios consultados.
 *  - Dominio en la lista de malware o phishing y no permitido por el usuario: se
 *    responde como bloqueado y se avisa.
 *  - El resto de consultas se reenvían por UDP al DNS de la red real o, si no lo hay,
 *    a los servidores de respaldo.
 *
 * La preferencia vive en [Prefs.webShield] y [restoreIfWanted] la vuelve a aplicar.
 */
class WebShieldVpnService : VpnService() {

    /**
     * A non-null value means a tunnel is up, which onStartCommand checks so it never builds a
     * second one.
     */
    private var tun: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    /**
     * handle reads this once per query; once releaseResources nulls it, new queries are dropped.
     */
    private var pool: ExecutorService? = null
    private val closeLock = Any()
    /**
     * shutdown sets this before waking the reader. loop checks it after every poll and uses it to
     * decide whether its finally block must clean up on its own.
     */
    @Volatile private var stopping = false
    /**
     * This is the read end of a pipe polled alongside the tunnel. A byte written to wakeW makes
     * poll return, so loop can exit without waiting for a packet.
     */
    private var wakeR: FileDescriptor? = null
    private var wakeW: FileDescriptor? = null
    private val lastReported = ConcurrentHashMap<String, Long>() // dominio -> ms del último aviso
    /**
     * Starts at zero, so the first query always triggers a refresh.
     */
    private var lastListCheck = 0L

    /**
     * Any intent other than ACTION_STOP, including a null one from a sticky restart, enables the
     * preference and makes sure a tunnel exists.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            Prefs.setWebShield(this, false) // apagado deliberado, no se restaura al reinicio
            shutdown(); stopSelf(); return START_NOT_STICKY
        }
        // Hay que pasar a primer plano; si el sistema lo niega, no seguimos.
        if (!goForeground()) {
            // Clearing running makes stop and restoreIfWanted treat the service as not running.
            running = false
            stopSelf()
            return START_NOT_STICKY
        }
        Prefs.setWebShield(this, true) // deseado: se podrá restaurar más tarde
        if (tun == null) startTunnel() // onStartCommand puede llegar más de una vez
        return START_STICKY
    }

    /**
     * Any exception from startForeground is logged and becomes false. The notification and its
     * channel are built on every call.
     */
    private fun goForeground(): Boolean = try {
        // FOREGROUND_SERVICE_TYPE_SPECIAL_USE solo existe en Android 14 (API 34) o
        // superior; pasar tipo 0 equivale al antiguo startForeground a secas.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(this), type)
        true
    } catch (e: Exception) {
        Log.w(TAG, "No se pudo pasar a primer plano", e)
        false
    }

    /** Android ha retirado la VPN: se desactiva la preferencia para no restaurarla y se
     *  para el servicio. */
    override fun onRevoke() {
        Log.i(TAG, "Android ha retirado la VPN de Vigía")
        Prefs.setWebShield(this, false)
        shutdown()
        super.onRevoke()
    }

    override fun onDestroy() { shutdown(); super.onDestroy() }

    /** Levanta el túnel, la tubería para despertar al hilo de lectura, el pool de
     *  reenvío y el propio hilo de lectura. */
    private fun startTunnel() {
        val b = Builder()
            // Direcciones privadas propias del túnel.
            .setSession("Vigía · Protección web")
            .addAddress(TUN_IP, 32)
            .addDnsServer(DNS_IP)
            .addRoute(DNS_IP, 32)              // solo desviamos el DNS, no todo el tráfico
            .setMtu(1500)
            .setBlocking(true)
        // Excluding this package keeps the forwarder's own sockets out of the tunnel. A failure
        // here is ignored, and forward still calls protect on each socket.
        try { b.addDisallowedApplication(packageName) } catch (_: Exception) {}
        b.setMetered(false)

        // establish returns null when the VPN permission is missing. Both null and an exception
        // lead to the preference being cleared, so a failed tunnel is not restored later.
        val parcel = try { b.establish() } catch (e: Exception) {
            Log.w(TAG, "No se pudo crear la VPN", e); null
        }
        if (parcel == null) { Prefs.setWebShield(this, false); stopSelf(); return }
        // stopping is reset because an earlier shutdown left it true, which would otherwise end
        // the new loop at once.
        tun = parcel; stopping = false; running = true

        val wake = Os.pipe()
        wakeR = wake[0]; wakeW = wake[1]
        // Pool acotado: como mucho 16 hilos y 64 consultas en cola; si la cola se
        // llena, se descartan las consultas más viejas.
        pool = ThreadPoolExecutor(
            2, 16, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue(64), ThreadPoolExecutor.DiscardOldestPolicy()
        )
        // The reader thread keeps its own reference to this descriptor, so it polls the same
        // tunnel even after releaseResources nulls the field.
        worker = thread(name = "vigia-web") { loop(parcel) }
        Log.i(TAG, "Protección web en marcha")
    }

    /**
     * Called from shutdown and from the reader thread's finally block. Whichever caller takes the
     * lock first gets the resources, and the other finds only nulls.
     */
    private fun releaseResources() {
        var localTun: ParcelFileDescriptor? = null
        var localR: FileDescriptor? = null
        var localW: FileDescriptor? = null
        var localPool: ExecutorService? = null

        // Los recursos se toman y se anulan bajo el cerrojo. Así se evita cerrar el mismo
        // descriptor dos veces si llegan a la vez onRevoke(), onDestroy() o stop().
        synchronized(closeLock) {
            running = false
            localTun = tun
            tun = null
            localR = wakeR
            wakeR = null
            localW = wakeW
            wakeW = null
            localPool = pool
            pool = null
            worker = null
        }

        // All closing happens after the lock is released, so the lock is held only while fields
        // are swapped. shutdownNow interrupts any running forwarders.
        localPool?.shutdownNow()
        try { localTun?.close() } catch (_: Exception) {}
        listOf(localR, localW).forEach { fd ->
            if (fd != null) try { Os.close(fd) } catch (_: Exception) {}
        }
    }

    private fun shutdown() {
        var signalFd: FileDescriptor? = null
        var signalThread: Thread? = null

        synchronized(closeLock) {
            // A second call does nothing, for example onDestroy arriving after ACTION_STOP has
            // already torn everything down.
            if (tun == null && worker == null) return
            // stopping is set before the wake byte is written, so when poll returns the loop sees
            // it and its finally block skips its own cleanup.
            stopping = true
            running = false
            signalFd = wakeW
            signalThread = worker
        }

        // Fuera del cerrojo: escribir en la tubería despierta el poll() del hilo de
        // lectura y luego se espera a que termine.
        signalFd?.let {
            try { Os.write(it, byteArrayOf(1), 0, 1) } catch (_: Exception) {}
        }
        signalThread?.let {
            // If this runs on the reader thread, a join would wait on itself, so it is skipped;
            // otherwise the wait is capped at 1.5 s.
            if (it != Thread.currentThread()) {
                try { it.join(1500) } catch (_: InterruptedException) {}
            }
        }

        // This runs even if the join timed out. The reader may then hit a closed descriptor, and
        // its catch stays silent because stopping is true.
        releaseResources()
        Log.i(TAG, "Protección web parada")
    }

    // ---------------------------- bucle del túnel ----------------------------

    private fun loop(pfd: ParcelFileDescriptor) {
        // Reads one packet each time poll wakes for the tunnel. Only packets for which
        // DnsPackets.parse, given the internal DNS address, returns a query reach handle; all
        // others are dropped.
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val dns = InetAddress.getByName(DNS_IP).address
        // Large enough for any packet under the 1500-byte MTU set in startTunnel.
        val packet = ByteArray(32767)
        // Index 0 is the tunnel and index 1 is the wake pipe; the checks below refer to them by
        // position.
        val fds = arrayOf(
            StructPollfd().apply { fd = pfd.fileDescriptor; events = OsConstants.POLLIN.toShort() },
            StructPollfd().apply { fd = wakeR; events = OsConstants.POLLIN.toShort() }
        )
        try {
            Reputation.ensureLoaded(this)
            while (!stopping) {
                // Cleared each round so a flag from an earlier poll cannot be mistaken for a new
                // event.
                fds.forEach { it.revents = 0 }
                try {
                    // A timeout of -1 blocks until either descriptor is ready. EINTR retries; any
                    // other error leaves through the outer catch.
                    Os.poll(fds, -1)
                } catch (e: ErrnoException) {
                    if (e.errno == OsConstants.EINTR) continue
                    throw e
                }
                // Any event on the pipe, not only POLLIN, ends the loop.
                if (stopping || fds[1].revents != 0.toShort()) break
                if ((fds[0].revents.toInt() and OsConstants.POLLIN) == 0) continue

                val n = input.read(packet)
                // A zero or negative read is skipped rather than treated as the end of the tunnel.
                if (n <= 0) continue
                val q = DnsPackets.parse(packet, n, dns) ?: continue
                handle(q, output)
            }
        } catch (e: Exception) {
            if (!stopping) Log.w(TAG, "El túnel se ha cerrado", e)
        } finally {
            // Vigía nunca debe quedarse «en primer plano» con el túnel ya muerto: si el
            // propio bucle falla, el servicio se cierra del todo. Un apagado deliberado
            // por shutdown() ya limpia y no se repite aquí.
            if (!stopping) {
                releaseResources()
                stopSelf()
            }
        }
    }

    /**
     * Runs on the reader thread. Blocked names are answered right here, so they never wait on the
     * pool. Other queries are forwarded on the pool, and if the forward fails, no reply is sent at
     * all.
     */
    private fun handle(q: DnsPackets.Query, out: FileOutputStream) {
        refreshListsIfNeeded()
        if (isBlocked(q.name)) {
            write(out, DnsPackets.wrapResponse(q, DnsPackets.blockedResponse(q.dns)))
            report(q.name); return
        }
        // A null pool means teardown has started.
        val execPool = pool ?: return
        try {
            execPool.execute {
                val resp = forward(q.dns) ?: return@execute
                write(out, DnsPackets.wrapResponse(q, resp))
            }
        } catch (_: Exception) { /* pool cerrado: se descarta la consulta, no el servicio */ }
    }

    /** ¿Está el dominio en la lista negra, sin estar permitido él o un dominio padre? */
    private fun isBlocked(name: String): Boolean {
        // Only names on the list are checked against the allow-list, so allowedDomains is read
        // only for listed names.
        if (!Reputation.isListedDomain(name)) return false
        val allowed = Prefs.allowedDomains(this)
        // Se recorre el dominio y sus padres: si alguno lo ha permitido el usuario, no
        // se bloquea.
        var d = name
        // For ads.bad.example.com the loop checks ads.bad.example.com, bad.example.com and
        // example.com. It stops before the last label, which has no dot.
        while (d.contains('.')) {
            if (allowed.contains(d)) return false
            d = d.substringAfter('.')
        }
        return true
    }

    /**
     * Tries each server in order and returns the first reply, trimmed to its received length. It
     * returns null when every server fails or times out, each after up to 2 s.
     */
    private fun forward(dns: ByteArray): ByteArray? {
        // Las consultas salen por UDP, puerto 53, por la red real; el socket se protege
        // para no volver a entrar en el túnel.
        val (net, servers) = upstream()
        for (srv in servers) {
            try {
                DatagramSocket().use { sock ->
                    protect(sock)                    // salir por fuera de la VPN (sin bucle)
                    // When net is null or binding fails, the socket keeps its default network.
                    if (net != null) try { net.bindSocket(sock) } catch (_: Exception) {}
                    sock.soTimeout = 2000
                    sock.send(DatagramPacket(dns, dns.size, InetSocketAddress(srv, 53)))
                    // A reply longer than 4096 bytes is truncated to the buffer by the UDP
                    // receive.
                    val buf = ByteArray(4096)
                    val dp = DatagramPacket(buf, buf.size)
                    sock.receive(dp)
                    return buf.copyOf(dp.length)
                }
            } catch (_: Exception) { /* siguiente servidor */ }
        }
        return null
    }

    /**
     * Red de salida real (la activa, si no es una VPN) y sus servidores DNS, sin los de
     * loopback ni el propio DNS del túnel. Si no hay ninguno, se usan los de respaldo.
     */
    private fun upstream(): Pair<Network?, List<java.net.InetAddress>> {
        // These are literal IPs, so getByName parses them without a lookup.
        val fallback = FALLBACK_DNS.map { java.net.InetAddress.getByName(it) }

        val cm = getSystemService(ConnectivityManager::class.java) ?: return Pair(null, fallback)
        val active = cm.activeNetwork
        // An active network that is itself a VPN is discarded, so its DNS servers are never used.
        val underlying = active?.takeIf { n ->
            !(cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false)
        }
        val operatorDns = underlying?.let { cm.getLinkProperties(it)?.dnsServers }.orEmpty()
            .filterNot { it.isLoopbackAddress || it.hostAddress == DNS_IP }

        // If the network lists only loopback servers or the tunnel address, filtering leaves
        // nothing and the fallback list is returned.
        return Pair(underlying, operatorDns.ifEmpty { fallback })
    }

    /**
     * The reader thread and several pool threads can write replies at the same time. Locking the
     * stream keeps each packet in one uninterrupted write, and write errors are dropped.
     */
    private fun write(out: FileOutputStream, pkt: ByteArray) {
        synchronized(out) { try { out.write(pkt) } catch (_: Exception) {} }
    }

    /**
     * Limits Reputation.ensureLoaded to once per 60 s of wall-clock time. For example, queries at
     * 0 s and 30 s cause one call, and a query at 61 s causes the next.
     */
    private fun refreshListsIfNeeded() {
        val now = System.currentTimeMillis()
        if (now - lastListCheck < 60_000) return
        lastListCheck = now
        Reputation.ensureLoaded(this)
    }

    private fun report(name: String) {
        val now = System.currentTimeMillis()
        val last = lastReported[name]
        if (last != null && now - last < 600_000) return // único aviso cada 10 min por dominio
        lastReported[name] = now
        Log.i(TAG, "Bloqueado: $name")
        Detections.add(this, "web", name, "Web peligrosa bloqueada (malware o phishing)")
        // The id is 5000 plus the low 16 bits of the domain's hash, between 5000 and 70535, so the
        // same domain always reuses one id.
        Notifier.warn(this, "Web peligrosa bloqueada",
            "$name está en la lista de malware o phishing. Vigía ha impedido que se abra.",
            5000 + (name.hashCode() and 0xffff))
    }

    companion object {
        private const val TAG = "VigiaWeb"
        private const val CHANNEL = "vigia_web"
        private const val NOTIF_ID = 1003
        private const val TUN_IP = "10.111.222.1"
        private const val DNS_IP = "10.111.222.2"
        const val ACTION_STOP = "com.talvevex.vigia.WEB_STOP"

        // DNS de respaldo (Quad9 y su secundario) si la red no ofrece los suyos.
        private val FALLBACK_DNS = listOf("9.9.9.9", "149.112.112.112")

        /**
         * Set only after establish succeeds and cleared by every teardown path. Other components
         * read it through stop and restoreIfWanted, so it is volatile with a private setter.
         */
        @Volatile var running = false
            private set

        /** Intent de permiso de VPN, o null si ya está concedido. */
        fun permissionIntent(ctx: Context): Intent? = VpnService.prepare(ctx)

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * onStartCommand does through goForeground before anything else.
         */
        fun start(ctx: Context) {
            try {
                val i = Intent(ctx, WebShieldVpnService::class.java)
                ContextCompat.startForegroundService(ctx, i)
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo arrancar la protección web: ${e.message}")
            }
        }

        fun stop(ctx: Context) {
            Prefs.setWebShield(ctx, false) // apagado deliberado → no se restaura solo
            // The preference is cleared even when the service is not running, so a later
            // restoreIfWanted will not bring it back.
            if (!running) return
            try {
                val i = Intent(ctx, WebShieldVpnService::class.java).setAction(ACTION_STOP)
                ctx.startService(i)
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo parar la protección web: ${e.message}")
            }
        }

        /** Si el usuario la dejó activada, no está en marcha y el permiso de VPN sigue
         *  concedido, vuelve a arrancar la protección. */
        fun restoreIfWanted(ctx: Context) {
            // prepare returns null only while the VPN permission is still granted.
            if (Prefs.webShield(ctx) && !running && VpnService.prepare(ctx) == null) start(ctx)
        }

        /**
         * The channel is recreated on each call. Creating an existing channel again is allowed and
         * keeps the user's settings for it. Minimum importance and a silent, ongoing notification
         * keep the foreground notice unobtrusive.
         */
        private fun buildNotification(ctx: Context): Notification {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            val ch = NotificationChannel(CHANNEL, "Protección web (DNS)", NotificationManager.IMPORTANCE_MIN)
            ch.description = "Filtro DNS local de Vigía para bloquear webs peligrosas"
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
            val open = PendingIntent.getActivity(ctx, 1, Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_vigia).setContentTitle("Protección web activa")
                .setContentText("Filtro DNS local contra malware y phishing")
                .setContentIntent(open).setOngoing(true).setSilent(true).setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).build()
        }
    }
}

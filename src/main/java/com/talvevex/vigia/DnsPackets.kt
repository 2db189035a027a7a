package com.talvevex.vigia

/**
 * Parseo y construcción de paquetes para el filtro DNS integrado.
 * Trabajamos solo con UDP/IPv4.
 */
object DnsPackets {

    class Query(
        val srcIp: ByteArray,   // dirección del teléfono
        val dstIp: ByteArray,   // servidor DNS que el sistema usa
        val srcPort: Int,
        val dstPort: Int,
        val dns: ByteArray,     // payload DNS (cabecera + preguntas)
        val name: String        // dominio pedido, en minúsculas
    )

    /** Devuelve la consulta DNS si el paquete es UDP/IPv4 contra el DNS del sistema. */
    fun parse(pkt: ByteArray, len: Int, dnsIp: ByteArray): Query? {
        /**
         * 20 bytes is the smallest possible IPv4 header.
         */
        if (len < 20) return null
        val version = (pkt[0].toInt() ushr 4) and 0xF
        if (version != 4) return null
        /**
         * IHL counts 32-bit words, so 5 gives 20 bytes. The packet must also hold the 8-byte UDP
         * header.
         */
        val ihl = (pkt[0].toInt() and 0xF) * 4
        if (ihl < 20 || len < ihl + 8) return null
        if ((pkt[9].toInt() and 0xFF) != 17) return null  // 17 = UDP
        val flags = u16(pkt, 6)
        /**
         * Rejects any packet with a nonzero fragment offset or the More Fragments bit set, so the
         * question is never split across fragments.
         */
        if ((flags and 0x1FFF) != 0 || (flags and 0x2000) != 0) return null  // fragmentado: fuera
        val dst = pkt.copyOfRange(16, 20)
        if (!dst.contentEquals(dnsIp)) return null
        val src = pkt.copyOfRange(12, 16)

        /**
         * Uses the smaller of the bytes read and the IP total length, so trailing bytes are not
         * parsed.
         */
        val totalLen = minOf(len, u16(pkt, 2))
        val sport = u16(pkt, ihl)
        val dport = u16(pkt, ihl + 2)
        if (dport != 53) return null
        val udpLen = u16(pkt, ihl + 4)
        /**
         * Bounded by both the UDP and IP lengths. A UDP length below 8 goes negative and is
         * rejected by the 12-byte DNS header check.
         */
        val dnsLen = minOf(udpLen - 8, totalLen - ihl - 8)
        if (dnsLen < 12) return null

        val dns = pkt.copyOfRange(ihl + 8, ihl + 8 + dnsLen)
        val name = questionName(dns) ?: return null
        return Query(src, dst, sport, dport, dns, name)
    }

    fun questionName(dns: ByteArray): String? {
        if (dns.size < 12) return null
        val qdcount = u16(dns, 4)
        if (qdcount < 1) return null
        val labels = StringBuilder()
        var i = 12
        while (i < dns.size) {
            val l = dns[i].toInt() and 0xFF
            if (l == 0) return labels.toString().lowercase()
            // Compression pointers (top two bits set) and labels over 63 bytes are rejected. A
            // label running past the end returns null.
            if (l and 0xC0 != 0 || l > 63 || i + 1 + l > dns.size) return null
            if (labels.isNotEmpty()) labels.append('.')
            for (j in 1..l) labels.append((dns[i + j].toInt() and 0xFF).toChar())
            i += l + 1
            // 253 characters is the longest textual domain name.
            if (labels.length > 253) return null
        }
        return null
    }

    /** Respuesta bloqueada: cabecera copiada de la consulta con código NXDOMAIN y sin secciones. */
    fun blockedResponse(dns: ByteArray): ByteArray {
        var end = 12
        // Walks the first question's labels to its zero byte. end + 5 keeps that byte plus QTYPE
        // and QCLASS.
        while (end < dns.size && dns[end].toInt() != 0) end += (dns[end].toInt() and 0xFF) + 1
        val resp = dns.copyOfRange(0, minOf(dns.size, end + 5)) // incluye el byte 0 y QTYPE+QCLASS
        resp[2] = ((resp[2].toInt() and 0x01) or 0x80).toByte() // QR=1, conserva el bit RD
        resp[3] = 0x83.toByte()                                  // RA=1, RCODE=3 (NXDOMAIN)
        resp[4] = 0; resp[5] = 1                                  // QDCOUNT = 1
        for (i in 6..11) resp[i] = 0                              // AN/NS/AR = 0
        return resp
    }

    /** Envuelve una respuesta DNS en IPv4+UDP con origen y destino invertidos. */
    fun wrapResponse(q: Query, dns: ByteArray): ByteArray {
        val total = 20 + 8 + dns.size
        val p = ByteArray(total)
        p[0] = 0x45                         // IPv4, cabecera de 20 bytes
        put16(p, 2, total)
        put16(p, 4, 0)                      // id
        put16(p, 6, 0x4000)                 // flags: DF
        p[8] = 64                           // TTL
        p[9] = 17                           // UDP
        System.arraycopy(q.dstIp, 0, p, 12, 4)   // origen = servidor DNS
        System.arraycopy(q.srcIp, 0, p, 16, 4)   // destino = teléfono
        // Computed while the checksum field is still zero, as the algorithm requires.
        put16(p, 10, checksum(p, 0, 20))
        put16(p, 20, q.dstPort)             // puerto origen = 53
        put16(p, 22, q.srcPort)             // puerto destino = el efímero del teléfono
        put16(p, 24, 8 + dns.size)
        put16(p, 26, 0)                     // checksum UDP opcional en IPv4
        System.arraycopy(dns, 0, p, 28, dns.size)
        return p
    }

    /**
     * Big-endian 16-bit read, as in network byte order.
     */
    private fun u16(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    private fun put16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 8).toByte()
        b[o + 1] = v.toByte()
    }

    private fun checksum(b: ByteArray, off: Int, len: Int): Int {
        var sum = 0
        var i = off
        while (i < off + len - 1) { sum += u16(b, i); i += 2 }
        if (len % 2 == 1) sum += (b[off + len - 1].toInt() and 0xFF) shl 8
        // Folds carries back into 16 bits for the ones' complement sum.
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv() and 0xFFFF
    }
}

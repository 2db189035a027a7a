package com.talvevex.vigia.telefono.video

import java.security.MessageDigest

// Código de seguridad: 4 emojis derivados por SHA-256 de las claves públicas de ambos lados
// y de las huellas DTLS ("a=fingerprint:") de los SDP de esta videollamada.
object CodigoSeguridad {
    private val EMOJIS = listOf(
        "🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯",
        "🦁", "🐮", "🐷", "🐸", "🐵", "🐔", "🐧", "🐦", "🦆", "🦉",
        "🐴", "🦄", "🐝", "🐞", "🦋", "🐢", "🐙", "🐬", "🐳", "🦀",
        "🌵", "🌲", "🌻", "🌹", "🍄", "🌙", "⭐", "🔥", "🌈", "❄️",
        "🍎", "🍌", "🍇", "🍓", "🍒", "🍍", "🥕", "🌽", "🍕", "🎈",
        "🎁", "⚽", "🎸", "🚗", "🚲", "✈️", "🚀", "⛵", "🏠", "⏰",
        "🔑", "📚", "☂️", "👑"
    )

    /**
     * Lowercasing and sorting mean case or line order in the SDP doesn't change the code.
     */
    private fun huellas(sdp: String): String =
        sdp.lineSequence().map { it.trim() }.filter { it.startsWith("a=fingerprint:") }
            .map { it.lowercase() }.sorted().joinToString(",")

    /** miPub/suPub: claves públicas de cada lado; sdpLocal/sdpRemoto: SDP de esta videollamada. */
    fun calcular(miPub: String, suPub: String, sdpLocal: String, sdpRemoto: String): String {
        val h1 = huellas(sdpLocal); val h2 = huellas(sdpRemoto)
        // With no fingerprint line on either side, the result is the empty string rather than a
        // code, so callers must handle "".
        if (h1.isEmpty() || h2.isEmpty()) return ""   // sin huellas: no hay código
        // Sorting makes both phones build the same string whichever side is local, so both show
        // the same emojis.
        val partes = listOf("$miPub|$h1", "$suPub|$h2").sorted()
        val sha = MessageDigest.getInstance("SHA-256")
        val h = sha.digest("vigia-video/codigo|${partes.joinToString("||")}".toByteArray())
        // The first 4 hash bytes each pick one of the 64 emojis, e.g. byte 0xC5 = 197, and 197 %
        // 64 = 5.
        return (0..3).joinToString(" ") { EMOJIS[(h[it].toInt() and 0xFF) % EMOJIS.size] }
    }
}

package com.talvevex.vigia.mensajes

import android.content.Context
import android.content.Intent
import com.talvevex.vigia.comun.Avisos
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.Historial
import com.talvevex.vigia.comun.Suceso
import com.talvevex.vigia.comun.estafas.ListasWeb
import com.talvevex.vigia.comun.estafas.Veredicto
import com.talvevex.vigia.comun.estafas.analizarMensaje

/** Motor: analiza un mensaje y avisa si es estafa. */
object Vigilante {
    // Dedupe por (texto, ventana): el mismo texto no se analiza dos veces dentro de la ventana.
    private val recientes = LinkedHashMap<Int, Long>()
    private const val VENTANA_MS = 10 * 60 * 1000L

    /**
     * Dedupe is keyed by the hash of the trimmed text, so a hash collision also counts as seen.
     * Expired entries are pruned on every call.
     */
    private fun yaVisto(texto: String): Boolean = synchronized(this) {
        val ahora = System.currentTimeMillis()
        recientes.entries.removeAll { ahora - it.value > VENTANA_MS }
        val h = texto.trim().hashCode()
        if (recientes.containsKey(h)) return true
        recientes[h] = ahora
        return false
    }

    /**
     * Analiza [texto] y, si hay señales o el número está bloqueado, guarda el suceso y avisa.
     * Devuelve "estafa"/"sospechoso"/"bloqueado", o null si no hay nada que guardar.
     */
    fun revisar(ctx: Context, origen: String, de: String, texto: String, avisar: Boolean = true, hilo: Long = 0L): String? {
        if (texto.isBlank()) return null
        // Dedupe runs before the blocked check, so a repeat from a blocked number within the
        // window isn't stored either.
        if (yaVisto(texto)) return null
        val bloqueado = Bloqueados.estaBloqueado(ctx, de)
        val a = analizarMensaje(texto, ListasWeb.comoListas(ctx))
        // Bloqueado va siempre al historial, aunque el texto no tenga señales.
        if (a.veredicto == Veredicto.SIN_SENALES && !bloqueado) return null
        val nivel = when {
            a.veredicto == Veredicto.ESTAFA -> "estafa"
            a.veredicto == Veredicto.SOSPECHOSO -> "sospechoso"
            else -> "bloqueado" // bloqueado, sin otra señal del texto
        }
        val titulo = if (a.veredicto == Veredicto.SIN_SENALES) "Mensaje de un número bloqueado" else a.titulo
        // The first reason wins. A blocked number with no reasons gets the fixed text.
        val porQue = a.motivos.firstOrNull()?.texto ?: "Lo bloqueaste tú."
        val t = System.currentTimeMillis()
        // Id = timestamp en vivo.
        Historial.anadir(ctx, Suceso(t, t, origen, de, nivel, titulo, porQue, texto))
        // Un número bloqueado no avisa.
        if (avisar && !bloqueado) {
            val aviso = Intent(ctx, MainActivity::class.java).putExtra("suceso", t)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // The notification id is the timestamp masked to 31 bits, always a non-negative Int.
            Avisos.avisar(ctx, (t and 0x7FFFFFFFL).toInt(), a.veredicto == Veredicto.ESTAFA,
                "$titulo · $de", "$porQue Pulsa para ver qué hacer.", aviso, com.talvevex.vigia.comun.R.drawable.ic_aviso)
        }
        return nivel
    }
}

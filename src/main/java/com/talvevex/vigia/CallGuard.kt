/*
 * Classifies a caller number, checking in order for a hidden number, the user's block list and
 * premium-rate prefixes; the first match wins.
 */
package com.talvevex.vigia

import android.content.Context

object CallGuard {

    // Prefijos de tarificación especial.
    private val premiumPrefixes = listOf("803", "806", "807", "905", "907", "118")

    /**
     * Keeps digits and '+', then strips a +34 or 0034 prefix, so "+34 806-123" becomes "806123".
     */
    fun normalize(n: String): String {
        val digits = n.filter { it.isDigit() || it == '+' }
        return digits.removePrefix("+34").removePrefix("0034")
    }

    // Añadir un número a la lista de bloqueados.
    fun block(ctx: Context, number: String) {
        val n = normalize(number)
        // Numbers shorter than three characters after normalizing are ignored.
        if (n.length >= 3) Prefs.blockNumber(ctx, n)
    }

    fun evaluate(ctx: Context, raw: String?): CallVerdict {
        if (raw.isNullOrBlank()) {
            // Número oculto: lo marcamos como spam sin cortar.
            return CallVerdict(spam = true, block = false, reason = "Numero oculto")
        }
        val num = normalize(raw)

        // Stored entries are normalized again so they compare in the same form as the caller.
        val blocked = Prefs.blockedNumbers(ctx).map { normalize(it) }.filter { it.isNotEmpty() }.toSet()
        if (num.isNotEmpty() && blocked.contains(num)) {
            return CallVerdict(spam = true, block = true, reason = "En tu lista de bloqueados")
        }

        if (premiumPrefixes.any { p -> num.startsWith(p) }) {
            return CallVerdict(spam = true, block = false, reason = "Prefijo de tarificacion especial")
        }

        return CallVerdict(false, false, "")
    }
}

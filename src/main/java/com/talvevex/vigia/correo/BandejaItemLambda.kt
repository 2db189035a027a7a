/*
 * Draws one list row by showing the Resumen at the given index as a FilaCorreo that opens when
 * tapped.
 */
package com.talvevex.vigia.correo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BandejaItemLambda(
    private val items: List<Resumen>,
    private val ir: (Vista) -> Unit,
    private val cuenta: Cuenta,
    private val carpeta: Carpeta
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, indice: Int) {
        val m = items[indice]
        // The tap sends ir a Vista.Leer holding this message and the cuenta and carpeta captured
        // by the constructor.
        FilaCorreo(m = m, alPulsar = {
                ir(Vista.Leer(cuenta, carpeta, m))
            })
    }
}

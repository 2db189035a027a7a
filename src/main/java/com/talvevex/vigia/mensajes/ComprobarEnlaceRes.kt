/*
 * Builds the pair that the link screens read by refreshing ListasWeb and then checking the URL and
 * the message text against the same lists.
 */
package com.talvevex.vigia.mensajes

import com.talvevex.vigia.comun.estafas.Enlace
import com.talvevex.vigia.comun.estafas.ListasWeb
import com.talvevex.vigia.comun.estafas.Veredicto
import com.talvevex.vigia.comun.estafas.analizarMensaje
import com.talvevex.vigia.comun.estafas.revisarEnlace

internal class ComprobarEnlaceRes(
    private val ctx: MainActivity,
    private val url: String,
    private val texto: String,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): Pair<Enlace?, Veredicto> {
        // The refresh runs first so that comoListas reads the lists after actualizar.
        ListasWeb.actualizar(ctx)
        val listas = ListasWeb.comoListas(ctx)
        // First is revisarEnlace's Enlace, which may be null; second keeps only the message
        // verdict.
        return Pair(
            revisarEnlace(url, listas),
            analizarMensaje(texto, listas).veredicto,
        )
    }
}

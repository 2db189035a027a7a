package com.talvevex.vigia.correo

import android.app.Activity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

internal class CabeceraBusquedaLambda(
    private val activity: Activity,
    private val items: List<Pair<String, Int>>,
    private val indice: Int,
    private val texto: String,
    private val alClic: (Pair<String, Int>) -> Unit,
    private val carpeta: Carpeta?,
    private val alAbrir: (Carpeta) -> Unit,
    private val titulo: String,
    private val alCambiar: (String) -> Unit,
    private val subtitulo: String,
    private val listaEstado: LazyListState,
    private val alPulsar: (String) -> Unit,
    private val alVolver: () -> Unit,
    private val peligrosos: Int,
    private val sospechosos: Int
) {
    /**
     * This forwards to CabeceraBusqueda, not CabeceraBandeja, with the same captured arguments. Any value
     * that should change on screen has to come from a new instance, because these fields are fixed
     * once the object exists.
     */
    @Composable
    operator fun invoke() =
        CabeceraBusqueda(
            activity = activity,
            items = items,
            indice = indice,
            texto = texto,
            alClic = alClic,
            carpeta = carpeta,
            alAbrir = alAbrir,
            titulo = titulo,
            alCambiar = alCambiar,
            subtitulo = subtitulo,
            listaEstado = listaEstado,
            alPulsar = alPulsar,
            alVolver = alVolver,
            peligrosos = peligrosos,
            sospechosos = sospechosos
        )
}

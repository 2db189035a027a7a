/*
 * Holds every argument that CabeceraBandeja takes, so the header can later be drawn through a
 * composable call with no arguments. The fifteen constructor values are kept as they are and
 * passed on by name. The activity, the list state and the callbacks go through untouched, and so
 * do the peligrosos and sospechosos counts.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

/**
 * carpeta is nullable and reaches CabeceraBandeja unchanged, as does indice, which is not compared
 * with the size of items here.
 */
internal class CabeceraBandejaLambda(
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
     * Every call reruns CabeceraBandeja with the values captured when this object was built.
     */
    @Composable
    operator fun invoke() =
        CabeceraBandeja(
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

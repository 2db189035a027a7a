/*
 * Draws a section header for one initial letter in a lazy contact list, passing the letter as a
 * one-character string.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talvevex.vigia.comun.TituloSeccion

internal class ListaContactosLetra(val letra: Char) {
    @Composable
    operator fun LazyItemScope.invoke() { TituloSeccion(letra.toString()) }
}

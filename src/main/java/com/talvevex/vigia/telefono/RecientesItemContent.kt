/*
 * Draws the recent-calls row at a given lazy list index and passes it the shared list of flagged
 * numbers.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

class RecientesItemContent(
    private val items: List<Entrada>,
    private val activity: MainActivity,
    private val molestos: List<String>,
    private val identificados: MutableState<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items or this throws, so the lazy list must be sized from this
        // same list.
        val entrada = items[index]
        // Rows are rebuilt whenever the identified names change
        key(identificados.value) {
            activity.FilaReciente(entrada, molestos)
        }
    }
}

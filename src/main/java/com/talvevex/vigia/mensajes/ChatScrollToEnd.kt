/*
 * Jumps the list, without animation, to the last message; skips empty lists.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

suspend fun chatScrollToEnd(
    estado: LazyListState,
    mensajes: State<List<Mensaje>>
) {
    if (mensajes.value.isNotEmpty()) estado.scrollToItem(mensajes.value.lastIndex)
}

/*
 * Item content for a lazy list of messages, drawing items[i] as a bubble through activity.Burbuja.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevex.vigia.comun.Quien

internal class MensajeItemLambda(
    private val items: List<Mensaje>,
    private val activity: MainActivity,
    private val quien: Quien,
    private val chat: Vista.Chat,
    private val grupo: Grupo?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Passes whether the contact has an id, the chat's direccion and whether a grupo is
        // present.
        activity.Burbuja(
            items[i],
            quien.idContacto != null,
            chat.direccion,
            grupo != null,
        )
    }
}
